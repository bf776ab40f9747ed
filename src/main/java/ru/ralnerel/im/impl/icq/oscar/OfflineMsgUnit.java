/*
 * Decodes one offline message from a meta response payload: sender UIN, message type, and body
 * text decoded as CP1251. MetaResponseUnit.parseUnit constructs it with p just past the type and
 * request-number fields.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.im.impl.icq.OscarUtils;
import ru.ralnerel.util.IoUtils;

public class OfflineMsgUnit extends MetaResponseUnit {

	public final static int MTYPE_PLAIN = 0x01;
	public final static int MTYPE_AUTHREQ = 0x06;
	public final static int MTYPE_AUTHDENY = 0x07;
	public final static int MTYPE_AUTHOK = 0x08;

	private String fromUin;
	private String body;
	private byte msgType;

	/**
	 * The UIN is read as a 4-byte number and kept as its decimal string. The 6 bytes after it and
	 * the byte after the type are skipped unread. The body is copied out and decoded; a declared
	 * length that runs past the array throws IllegalArgumentException.
	 */
	public OfflineMsgUnit(byte[] snacData, int p) {
		this.fromUin = Long.toString(IoUtils.parseInt(snacData, p, false));
		p += 4;
		p += 6;
		this.msgType = snacData[p];
		p += 1;
		p += 1;
		int msgLen = IoUtils.parseShort(snacData, p, false);
		p += 2;
		if (msgLen < 0 || p + msgLen > snacData.length) {
			throw new IllegalArgumentException("Message length exceeds packet size: " + msgLen);
		}
		byte[] rawBody = new byte[msgLen];
		System.arraycopy(snacData, p, rawBody, 0, msgLen);
		body = OscarUtils.parseString(rawBody, 0, OscarUtils.CHARSET_CP1251);
		p += msgLen;
	}

	public void setFromUin(String fromUin) {
		this.fromUin = fromUin;
	}

	public String getFromUin() {
		return fromUin;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public int getMsgType() {
		return msgType;
	}
}
