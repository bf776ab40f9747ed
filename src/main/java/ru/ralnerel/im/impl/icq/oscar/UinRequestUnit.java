package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

/**
 * Used for search of the contact by UIN.
 */
public class UinRequestUnit extends MetaRequestUnit {

	private String uinToFind;

	public UinRequestUnit() {
		super(2000);
	}

	public void setUinToFind(String uinToFind) {
		this.uinToFind = uinToFind;
	}

	public String getUinToFind() {
		return uinToFind;
	}

	@Override
	protected int getValueSize() {
		return 10;
	}

	@Override
	protected void assembleValue(byte[] value) {
		int pos = 0;
		// Fixed request header, followed by the UIN in little-endian order.
		IoUtils.assembleShort(value, pos, 0x6905);
		pos += 2;
		IoUtils.assembleShort(value, pos, 0x3601);
		pos += 2;
		IoUtils.assembleShort(value, pos, 0x0400);
		pos += 2;
		long uin = Long.parseLong(uinToFind);
		IoUtils.assembleInt(value, pos, uin, false);
		pos += 4;
	}
}
