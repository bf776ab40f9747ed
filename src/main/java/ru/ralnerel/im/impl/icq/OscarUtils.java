/*
 * Byte-level helpers for the unit classes. They XOR-mask password bytes with PASS_KEY, and they
 * write type-length-value records at a given offset whose value is a 2-byte number, a 4-byte
 * number or a string. They also convert strings to and from bytes by a numeric charset code.
 * Callers size the target array themselves and must leave room for each record.
 */
package ru.ralnerel.im.impl.icq;

import java.io.UnsupportedEncodingException;

import ru.ralnerel.im.impl.icq.oscar.Tlv;
import ru.ralnerel.util.IoUtils;

public class OscarUtils {
	// XOR key applied to the password TLV
	public static final short[] PASS_KEY = new short[]{
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	};

	/**
	 * Charset codes accepted by parseString and assembleString; any other code makes both throw
	 * IllegalArgumentException.
	 */
	public static final int CHARSET_CP1251 = 0x0000;
	public static final int CHARSET_ISO8859 = 0x0003;
	public static final int CHARSET_UTF16_BE = 0x0002;
	public static final int CHARSET_UTF16_LE = 0xdddd;
	public static final int CHARSET_UTF8 = 0xffff;

	/**
	 * Returns a new array of the same length with byte i XORed with PASS_KEY[i % PASS_KEY.length],
	 * leaving the input untouched; XOR undoes itself, so the same call both masks and unmasks.
	 */
	public static byte[] decipherPassword(byte[] data) {
		byte[] ret = new byte[data.length];
		for (int i = 0; i < data.length; ++i) {
			ret[i] = (byte) (data[i] ^ PASS_KEY[i % PASS_KEY.length]);
		}
		return ret;
	}

	/**
	 * Writes a TLV of the given type at offset i whose value is 2 bytes from
	 * IoUtils.assembleShort; callers step their offset by 6, the 4-byte header plus the value.
	 */
	public static void assembleShortTlv(byte[] data, int i, int value, int type) {
		byte[] valueRaw = new byte[2];
		IoUtils.assembleShort(valueRaw, 0, value);
		new Tlv(type, valueRaw).assemble(data, i);
	}

	public static void assembleIntTlv(byte[] data, int i, long value, int type) {
		byte[] valueRaw = new byte[4];
		IoUtils.assembleInt(valueRaw, 0, value);
		new Tlv(type, valueRaw).assemble(data, i);
	}

	/**
	 * Uses the platform default charset, so the record length is the encoded byte count.
	 */
	public static void assembleStringTlv(byte[] data, int i, String value, int type) {
		byte[] valueRaw = value.getBytes();
		new Tlv(type, valueRaw).assemble(data, i);
	}

	/**
	 * Decodes data from offset i to the end after cutting trailing zero bytes. Example: UTF-16BE
	 * data {0, 'A', 0, 0} with i = 0 gives step 2, len drops from 4 to 2 and the result is "A".
	 * The loop stops once len - step < i, so it never trims before i.
	 */
	public static String parseString(byte[] data, int i, int charset) {
		int len = data.length;
		// Trailing zeros are cut a whole character at a time: two bytes in UTF-16.
		int step = (charset == CHARSET_UTF16_BE || charset == CHARSET_UTF16_LE) ? 2 : 1;
		while (len - step >= i && data[len - 1] == 0 && data[len - step] == 0) {
			len -= step;
		}
		String encoding;
		if (charset == CHARSET_CP1251) {
			encoding = "CP1251";
		} else if (charset == CHARSET_ISO8859) {
			encoding = "CP1251";
		} else if (charset == CHARSET_UTF16_BE) {
			encoding = "UTF-16BE";
		} else if (charset == CHARSET_UTF16_LE) {
			encoding = "UTF-16LE";
		} else if (charset == CHARSET_UTF8) {
			encoding = "UTF-8";
		} else {
			throw new IllegalArgumentException("Unsupported icq encoding");
		}
		try {
			return new String(data, i, len - i, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported java encoding");
		}
	}

	/**
	 * Encodes value by charset code and adds no terminator; an unknown code throws
	 * IllegalArgumentException, which the catch below does not intercept.
	 */
	public static byte[] assembleString(String value, int charset) {
		try {
			final byte[] bytes;
			if (charset == CHARSET_CP1251) {
				bytes = value.getBytes("CP1251");
			} else if (charset == CHARSET_ISO8859) {
				bytes = value.getBytes("CP1251");
			} else if (charset == CHARSET_UTF16_BE) {
				bytes = value.getBytes("UTF-16BE");
			} else if (charset == CHARSET_UTF16_LE) {
				bytes = value.getBytes("UTF-16LE");
			} else if (charset == CHARSET_UTF8) {
				bytes = value.getBytes("UTF-8");
			} else {
				throw new IllegalArgumentException("Unsupported icq encoding");
			}
			return bytes;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported java encoding");
		}
	}
}
