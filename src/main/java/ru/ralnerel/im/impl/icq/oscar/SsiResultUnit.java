package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

/**
 * <code>ResultUnit</code> contains code of the last command
 * (packed in to <code>byte[]</code>). This class is
 * designed to extract this code for easy analysis.
 */
public class SsiResultUnit extends SnacUnit {
	private int code;

	/**
	 * Disassembles snacData and returns disassembled
	 * <code>SsiResultUnit</code>.
	 */
	public static SnacUnit parse(byte[] snacData) {
		return parseUnit(snacData);
	}

	/**
	 * The same as <code>parse()</code> but returns
	 * <code>SsiResultUnit</code>.
	 */
	public static SsiResultUnit parseUnit(byte[] snacData) {
		SsiResultUnit unit = new SsiResultUnit();
		unit.code = IoUtils.parseShort(snacData, 0);
		return unit;
	}

	@Override
	protected byte[] assembleSnacUnit() {
		byte[] data = new byte[2];

		IoUtils.assembleShort(data, 0, code);

		return data;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Returns the code of the last command.
	 *
	 * @return The code of the last command.
	 */
	public int getCode() {
		return code;
	}
}
