package ru.ralnerel.util;

/**
 * Small string helpers: XML escaping for message bodies and names, and the short preview a chat
 * row shows.
 */
public final class StringUtils {
	private static final int PREVIEW_LENGTH = 40;

	private StringUtils() {
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	public static String truncate(String s) {
		return s.length() <= PREVIEW_LENGTH ? s : s.substring(0, PREVIEW_LENGTH) + "...";
	}
}
