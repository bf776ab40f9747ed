package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.im.impl.icq.OscarUtils;
import ru.ralnerel.util.IoUtils;

/**
 * Represents meta-response unit for UIN request.
 */
public class UinResponseUnit extends MetaResponseUnit {
	private String uin;
	private String nick;

	public UinResponseUnit(byte[] value, int offset) {
		int pos = offset;

		if (value[pos] == 0xA) {
			pos++;
			pos += 2;
			long uin = IoUtils.parseInt(value, pos, false);
			this.uin = Long.toString(uin);
			pos += 4;
			int nickLen = IoUtils.parseShort(value, pos, false);
			pos += 2;
			byte[] rawNick = new byte[nickLen - 1];
			System.arraycopy(value, pos, rawNick, 0, nickLen - 1);
			nick = OscarUtils.parseString(rawNick, 0, OscarUtils.CHARSET_CP1251);
			pos += nickLen;
		}
	}

	/**
	 * Sets nickname obtained after request.
	 *
	 * @param nick The new nickname
	 */
	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * Returns nickname obtained after request.
	 *
	 * @return Nickname obtained after request
	 */
	public String getNick() {
		return nick;
	}

	/**
	 * Sets UIN obtained after request.
	 *
	 * @param uin The new UIN
	 */
	public void setUin(String uin) {
		this.uin = uin;
	}

	/**
	 * Returns UIN obtained after request.
	 *
	 * @return UIN obtained after request
	 */
	public String getUin() {
		return uin;
	}
}
