package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

/**
 * Contains information about one user which belonged to userinfo unit.
 */
public class UserInfoItem {
	public static final int CLASS_ICQ = 0x40;
	public static final int CLASS_AWAY = 0x20;
	public static final int CLASS_FREE = 0x10;

	private String uin;
	private int warningLevel;
	private int userClass;
	private long userStatus;
	private int totalLen;

	/**
	 * Sets uin of this user.
	 */
	public void setUin(String uin) {
		this.uin = uin;
	}

	/**
	 * Returns uin of this user.
	 *
	 * @return Uin of this user
	 */
	public String getUin() {
		return uin;
	}

	/**
	 * Sets warning level of this user.
	 */
	public void setWarningLevel(int warningLevel) {
		this.warningLevel = warningLevel;
	}

	/**
	 * Returns warning level of this user.
	 *
	 * @return Warning level of this user
	 */
	public int getWarningLevel() {
		return warningLevel;
	}

	/**
	 * Sets total length of this userinfo-item.
	 */
	public void setTotalLen(int totalLen) {
		this.totalLen = totalLen;
	}

	/**
	 * Returns total length of this userinfo item in bytes.
	 *
	 * @return Total length (size in bytes) of this userinfo-item
	 */
	public int getTotalLen() {
		return totalLen;
	}

	/**
	 * Sets user class.
	 */
	public void setUserClass(int userClass) {
		this.userClass = userClass;
	}

	/**
	 * Returns user class.
	 *
	 * @return User class
	 */
	public int getUserClass() {
		return userClass;
	}

	/**
	 * Sets user status.
	 */
	public void setUserStatus(long userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * Returns user status.
	 *
	 * @return User status
	 */
	public long getUserStatus() {
		return userStatus;
	}

	/**
	 * Disassembles data with the beginning at the given offset and
	 * returns disassembled <code>UserInfoItem</code>.
	 *
	 * @param data The snacData represent user info item
	 * @param offset Offset in data to begin parsing
	 */
	public static UserInfoItem parse(byte[] data, int offset) {
		UserInfoItem item = new UserInfoItem();
		int pos = 0;

		int uinLen = data[offset];
		pos++;
		byte[] rawUin = new byte[uinLen];
		System.arraycopy(data, offset + pos, rawUin, 0, uinLen);
		item.uin = IoUtils.parseString(rawUin);
		pos += uinLen;
		item.warningLevel = IoUtils.parseShort(data, offset + pos);
		pos += 2;
		int tlvNum = IoUtils.parseShort(data, offset + pos);
		pos += 2;
		for (int i = 0; i < tlvNum; i++) {
			Tlv tlv = Tlv.parse(data, offset + pos);
			int type = tlv.getType();
			byte[] value = tlv.getValue();
			switch (type) {
				case 1:
					item.userClass = IoUtils.parseShort(value, 0);
					break;
				case 6:
					item.userStatus = IoUtils.parseInt(value, 0);
					break;
				default:
					break;
			}
			pos += tlv.getValue().length + 4;
		}

		item.totalLen = pos;

		return item;
	}

}
