/*
 * Reads and writes length-prefixed strings: a 4-byte length written or read by IoUtils, followed
 * by the string's bytes in CP1251 or UTF-16LE. The packet classes call these helpers and move
 * their own offsets by the returned count or by the decoded string's length.
 */
package ru.ralnerel.im.impl.mra;

import java.io.UnsupportedEncodingException;

import ru.ralnerel.util.IoUtils;

public class MraUtils {
    /**
     * Writes the encoded byte count at p and the bytes right after it, then returns the total
     * bytes used so callers can chain p += calls; data must already have room for both.
     */
    private static int assembleLps(byte[] data, int p, String s, String encoding) {
        byte[] raw;
        try {
            raw = s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
        int l = IoUtils.assembleInt(data, p, raw.length, false);
        System.arraycopy(raw, 0, data, p + 4, raw.length);
        return raw.length + l;
    }

    public static int assembleCp1251Lps(byte[] data, int p, String s) {
        return assembleLps(data, p, s, "CP1251");
    }

    public static int assembleUnicodeLps(byte[] data, int p, String s) {
        return assembleLps(data, p, s, "UTF-16LE");
    }

    private static String parseLps(byte[] data, int p, String encoding) {
        long l = IoUtils.parseInt(data, p, false);
        try {
        	long sanitized_l;
            // The prefix length is clamped to the bytes left after it, so a too-large prefix gives
            // a shorter string instead of reading past the array, and arrays under five bytes give
            // an empty string.
            long remaining = (long) data.length - ((long) p + 4);
            if(remaining < 0) {
            	remaining = 0;
            }
            if(l > remaining) {
            	sanitized_l = remaining;
            } else {
            	sanitized_l = l;
            }            
            return data.length < 5 ? "" : new String(data, p + 4, (int) sanitized_l, encoding);
        } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }

    public static String parseCp1251Lps(byte[] data, int p) {
        return parseLps(data, p, "CP1251");
    }

    public static String parseUnicodeLps(byte[] data, int p) {
        return parseLps(data, p, "UTF-16LE");
    }
}
