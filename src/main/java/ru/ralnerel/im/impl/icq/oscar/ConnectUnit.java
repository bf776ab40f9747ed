/*
 * Models the connect-channel payload in both directions. parse reads a 4-byte version and then
 * TLVs into fields, and assemble writes version 1 and the TLVs the current kind needs. The kind is
 * not stored but derived by getType from which of cookie and uin are set, so the setters decide
 * what assemble emits. A HELLO carries only the version and CLI_COOKIE adds the cookie TLV.
 * CLI_IDENT adds uin, masked password, client identity and version numbers, distrib, lang and
 * country.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.im.impl.icq.OscarUtils;
import ru.ralnerel.util.IoUtils;

public class ConnectUnit extends FlapUnit {
	public static final int HELLO = 1;
	public static final int CLI_COOKIE = 2;
	public static final int CLI_IDENT = 3;

	/**
	 * cookie and uin choose the kind; the remaining fields are only written for CLI_IDENT.
	 */
	private byte[] cookie;
	private String uin;
	private String password;
	private String clientIdString;
	private String country;
	private String lang;
	private int clientIdNum;
	private int majorVersion;
	private int minorVersion;
	private int lesserVersion;
	private int build;
	private long distrib;

	public ConnectUnit() {
		super(CHANNEL_CONNECT);
	}

	/**
	 * Example: neither set gives HELLO, cookie alone gives CLI_COOKIE, and uin gives CLI_IDENT
	 * whether or not a cookie is also set.
	 */
	public int getType() {
		return (cookie == null && uin == null) ? HELLO : (uin != null ? CLI_IDENT : CLI_COOKIE);
	}

	public static ConnectUnit parse(byte[] data) {
		ConnectUnit unit = new ConnectUnit();
		// TLVs follow the 4-byte protocol version
		for (int i = 4; i < data.length; ) {
			Tlv tlv = Tlv.parse(data, i);
			// The offset moves past the 4-byte header and the value before the switch, so unknown
			// types are skipped and a later TLV of the same type overwrites an earlier one.
			i += tlv.getValue().length + 4;
			switch (tlv.getType()) {
				case 6:
					unit.cookie = tlv.getValue();
					break;
				case 1:
					unit.uin = IoUtils.parseString(tlv.getValue());
					break;
				case 2:
					// Password bytes are unmasked with the same XOR that assemble applies.
					unit.password = IoUtils.parseString(OscarUtils.decipherPassword(tlv.getValue()));
					break;
				case 3:
					unit.clientIdString = IoUtils.parseString(tlv.getValue());
					break;
				case 14:
					unit.country = IoUtils.parseString(tlv.getValue());
					break;
				case 15:
					unit.lang = IoUtils.parseString(tlv.getValue());
					break;
				case 20:
					unit.distrib = IoUtils.parseInt(tlv.getValue(), 0);
					break;
				case 22:
					unit.clientIdNum = IoUtils.parseShort(tlv.getValue(), 0);
					break;
				case 23:
					unit.majorVersion = IoUtils.parseShort(tlv.getValue(), 0);
					break;
				case 24:
					unit.minorVersion = IoUtils.parseShort(tlv.getValue(), 0);
					break;
				case 25:
					unit.lesserVersion = IoUtils.parseShort(tlv.getValue(), 0);
					break;
				case 26:
					unit.build = IoUtils.parseShort(tlv.getValue(), 0);
					break;
			}
		}
		return unit;
	}

	@Override
	public byte[] assemble() {
		final int type = getType();
		// The size is fixed before writing because data is a plain array: each TLV counts 4 header
		// bytes plus its value, and every term must match the offset step below. Example: uin
		// "12345", password "pw", client id "cl", lang "en" and country "ru" give 4 + 9 + 6 + 6 +
		// 30 + 8 + 6 + 6 = 75 bytes. For CLI_IDENT all string fields must be set or this throws
		// NullPointerException.
		int len = 4;
		switch (type) {
			case HELLO:
				break;
			case CLI_COOKIE:
				len += cookie.length + 4;
				break;
			case CLI_IDENT:
				len += uin.length() + 4;
				len += password.length() + 4;
				len += clientIdString.length() + 4;
				len += 6 * 5; // 5 short values
				len += 8; // 1 int value
				len += lang.length() + 4;
				len += country.length() + 4;
				break;
		}
		byte[] data = new byte[len];

		// protocol version
		IoUtils.assembleInt(data, 0, 1L);

		int i = 4;
		switch (type) {
			case HELLO:
				break;
			case CLI_COOKIE:
				new Tlv(6, cookie).assemble(data, i);
				i += cookie.length + 4;
				break;
			case CLI_IDENT:
				OscarUtils.assembleStringTlv(data, i, uin, 1);
				i += uin.length() + 4;
				// Masking on the way out lets parse recover the password with the same call.
				byte[] passwordRaw = OscarUtils.decipherPassword(password.getBytes());
				new Tlv(2, passwordRaw).assemble(data, i);
				i += password.length() + 4;

				OscarUtils.assembleStringTlv(data, i, clientIdString, 3);
				i += clientIdString.length() + 4;
				OscarUtils.assembleShortTlv(data, i, clientIdNum, 22);
				i += 6;
				OscarUtils.assembleShortTlv(data, i, majorVersion, 23);
				i += 6;
				OscarUtils.assembleShortTlv(data, i, minorVersion, 24);
				i += 6;
				OscarUtils.assembleShortTlv(data, i, lesserVersion, 25);
				i += 6;
				OscarUtils.assembleShortTlv(data, i, build, 26);
				i += 6;
				OscarUtils.assembleIntTlv(data, i, distrib, 20);
				i += 8;

				OscarUtils.assembleStringTlv(data, i, lang, 15);
				i += lang.length() + 4;
				OscarUtils.assembleStringTlv(data, i, country, 14);
				i += country.length() + 4;
				break;
		}

		return data;
	}

	public void setCookie(byte[] cookie) {
		this.cookie = cookie;
	}

	public byte[] getCookie() {
		return cookie;
	}

	/**
	 * A non-null uin makes getType return CLI_IDENT, which also requires password, clientIdString,
	 * lang and country before assemble.
	 */
	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getUin() {
		return uin;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setClientIdString(String clientIdString) {
		this.clientIdString = clientIdString;
	}

	public String getClientIdString() {
		return clientIdString;
	}

	public void setClientIdNum(int clientIdNum) {
		this.clientIdNum = clientIdNum;
	}

	public int getClientIdNum() {
		return clientIdNum;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setLesserVersion(int lesserVersion) {
		this.lesserVersion = lesserVersion;
	}

	public int getLesserVersion() {
		return lesserVersion;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	public int getBuild() {
		return build;
	}

	public void setDistrib(int distrib) {
		this.distrib = distrib;
	}

	public long getDistrib() {
		return distrib;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getLang() {
		return lang;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}
}
