/*
 * Reads and writes length-prefixed strings: a 4-byte length written and read by IoUtils, followed
 * by the string's bytes in CP1251 or UTF-16LE.
 */
package ru.dorvonia.im.impl.mra;

import java.io.UnsupportedEncodingException;

import ru.dorvonia.util.IoUtils;

public class MraUtils {
    /**
     * Writes the length at p and the bytes at p + 4. It returns the byte count plus whatever
     * assembleInt returns.
     */
    static private int assembleLps(byte[] data, int p, String s, String encoding) {
        byte[] raw;
        try {
            raw = s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        int l = IoUtils.assembleInt(data, p, raw.length, false);
        System.arraycopy(raw, 0, data, p + 4, raw.length);
        return raw.length + l;
    }

    static public int assembleCp1251Lps(byte[] data, int p, String s) {
        return assembleLps(data, p, s, "CP1251");
    }

    static public int assembleUnicodeLps(byte[] data, int p, String s) {
        return assembleLps(data, p, s, "UTF-16LE");
    }

    static private String parseLps(byte[] data, int i, String encoding) {
        // Both checks turn truncated or corrupt input into IllegalArgumentException. For 10 bytes
        // of data read at offset 2, the stored length may be at most 4.
        if (i < 0 || i > data.length - 4) {
            throw new IllegalArgumentException("LPS offset out of range: " + i);
        }
        long l = IoUtils.parseInt(data, i, false);
        if (l < 0 || l > data.length - i - 4) {
            throw new IllegalArgumentException("LPS length out of range: " + l);
        }
        try {
            // The length counts bytes, not characters, so a UTF-16LE string of 3 chars has length
            // 6.
            return new String(data, i + 4, (int)l, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static public String parseCp1251Lps(byte[] data, int p) {
        return parseLps(data, p, "CP1251");
    }

    static public String parseUnicodeLps(byte[] data, int p) {
        return parseLps(data, p, "UTF-16LE");
    }
}
