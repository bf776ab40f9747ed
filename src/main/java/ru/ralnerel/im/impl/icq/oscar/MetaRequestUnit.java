/*
 * Base for meta requests: assembleSnacUnit builds one TLV of type 1. Its value holds a length, the
 * sender UIN, the subclass's data type, a request number and a subclass-filled payload. Subclasses
 * fix the data type through the constructor and supply the payload through getValueSize and
 * assembleValue.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

public abstract class MetaRequestUnit extends SnacUnit {

	private int reqNo;
	private String senderUin;

	private final int dataType;

	public MetaRequestUnit(int dataType) {
		this.dataType = dataType;
	}

	@Override
	protected final byte[] assembleSnacUnit() {
		// assembleValue fills a buffer sized by getValueSize, so the two must agree. With an empty
		// payload, tlvVal is 10 bytes and the result is 14.
		byte[] value = new byte[getValueSize()];
		byte[] tlvVal = new byte[2 + 4 + 2 + 2 + value.length];
		byte[] data = new byte[4 + tlvVal.length];
		int p = 0;

		// The inner length counts the bytes after itself, e.g. 8 for a 10-byte tlvVal.
		IoUtils.assembleShort(tlvVal, p, tlvVal.length - 2, false); // TLV length
		p += 2;
		// senderUin must hold a decimal number before assembly; otherwise Long.parseLong throws
		// NumberFormatException.
		long senderUinL = Long.parseLong(senderUin);
		IoUtils.assembleInt(tlvVal, p, senderUinL, false); // Sender UIN/Requester
		p += 4;
		IoUtils.assembleShort(tlvVal, p, dataType, false); // Data type
		p += 2;
		IoUtils.assembleShort(tlvVal, p, reqNo, false); // Request number
		p += 2;
		assembleValue(value);
		System.arraycopy(value, 0, tlvVal, p, value.length);
		p += value.length;
		Tlv chunk = new Tlv(1, tlvVal);
		chunk.assemble(data, 0);
		return data;
	}

	protected abstract void assembleValue(byte[] value);

	protected abstract int getValueSize();

	public void setReqNo(int reqNo) {
		this.reqNo = reqNo;
	}

	public int getReqNo() {
		return reqNo;
	}

	public void setSenderUin(String senderUin) {
		this.senderUin = senderUin;
	}

	public String getSenderUin() {
		return senderUin;
	}

	public int getDataType() {
		return dataType;
	}
}
