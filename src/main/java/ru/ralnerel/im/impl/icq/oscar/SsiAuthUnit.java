/*
 * Carries an SSI authorization request or reply: a length-prefixed UIN, one authorized byte for
 * reply commands only, then a reason with a 2-byte length. The family command decides whether the
 * authorized byte is present in both directions, so setFamilyCommand must be called before
 * assembly.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

public class SsiAuthUnit extends SnacUnit {

	private String uin;
	private String reason;
	private boolean authorized;

	public static SsiAuthUnit parse(byte[] snacData, int commandId) {
		SsiAuthUnit unit = new SsiAuthUnit();
		int p = 0;
		int uinLen = snacData[p] & 0xFF;
		p++;
		if (p + uinLen > snacData.length) {
			throw new IllegalArgumentException("UIN length exceeds packet size: " + uinLen);
		}
		unit.uin = IoUtils.parseString(snacData, p, uinLen);
		p += uinLen;
		// Only the two reply commands have this byte; any value other than 1 reads as false.
		if (commandId == COMMAND_SSI_SEND_AUTH_REPLY || commandId == COMMAND_SSI_RECEIVE_AUTH_REPLY) {
			unit.authorized = snacData[p] == 0x01;
			p++;
		}
		int reasonLen = IoUtils.parseShort(snacData, p);
		p += 2;
		if (reasonLen < 0 || p + reasonLen > snacData.length) {
			throw new IllegalArgumentException("Reason length exceeds packet size: " + reasonLen);
		}
		unit.reason = IoUtils.parseString(snacData, p, reasonLen);
		p += uinLen;
		return unit;
	}

	@Override
	protected byte[] assembleSnacUnit() {
		// getBytes encodes with the platform default charset.
		byte[] reasonRaw = reason.getBytes();
		int reasonLen = reasonRaw.length;
		// Two bytes after the reason are reserved for the optional authorized byte and the
		// trailing zero. Example: UIN "12345" and reason "hi" give 1 + 5 + 2 + 2 + 2 = 12 bytes. A
		// reply command writes all 12; for a request the last byte stays zero from allocation.
		byte[] data = new byte[1 + uin.length() + 2 + reasonLen + 2];
		int p = 0;
		data[p++] = (byte) uin.length();
		IoUtils.assembleString(data, p, uin);
		// p is recomputed past the UIN because the assembleString call does not advance it.
		p = uin.length() + 1;
		if (getFamilyCommand() == COMMAND_SSI_SEND_AUTH_REPLY || getFamilyCommand() == COMMAND_SSI_RECEIVE_AUTH_REPLY) {
			data[p++] = (byte) (authorized ? 1 : 0);
		}
		IoUtils.assembleShort(data, p, reasonLen);
		p += 2;
		System.arraycopy(reasonRaw, 0, data, p, reasonLen);
		p += reasonLen;
		data[p++] = 0x00;
		return data;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getUin() {
		return uin;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	public boolean isAuthorized() {
		return authorized;
	}
}
