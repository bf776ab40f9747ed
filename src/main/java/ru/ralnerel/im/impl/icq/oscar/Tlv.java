package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

/**
 * Type-length-value block: type (2 bytes), value length (2 bytes), both big endian, then the value.
 * Its size on the wire is always the value length plus 4.
 */
public class Tlv {
	private int type;
	private byte[] value;

	public Tlv() {
	}

	public Tlv(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Disassembles the TLV that begins at the given offset.
	 */
	public static Tlv parse(byte[] data, int offset) {
		Tlv tlv = new Tlv();
		tlv.type = IoUtils.parseShort(data, offset);
		int len = IoUtils.parseShort(data, offset + 2);
		tlv.value = new byte[len];
		System.arraycopy(data, offset + 4, tlv.value, 0, len);
		return tlv;
	}

	public byte[] assemble() {
		byte[] data = new byte[value.length + 4];
		assemble(data, 0);
		return data;
	}

	/**
	 * Assembles this TLV into the specified array at the given offset.
	 */
	public void assemble(byte[] data, int offset) {
		IoUtils.assembleShort(data, offset, type);
		IoUtils.assembleShort(data, offset + 2, value.length);
		System.arraycopy(value, 0, data, offset + 4, value.length);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}
