package ru.ralnerel.im.impl.icq.oscar;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about users received from the server (list to user info
 * items, {@link UserInfoItem}).
 */
public class UserInfoUnit extends SnacUnit {
	private List<UserInfoItem> items;

	/**
	 * Disassembles snacData and returns disassembled <code>UserInfoUnit</code>.
	 */
	public static SnacUnit parse(byte[] snacData) {
		return parseUnit(snacData);
	}

	/**
	 * The same as <code>parse()</code> but returns <code>UserInfoUnit</code>.
	 */
	public static UserInfoUnit parseUnit(byte[] snacData) {
		UserInfoUnit unit = new UserInfoUnit();
		int pos = 0;
		unit.items = new ArrayList<UserInfoItem>();
		for (; pos < snacData.length;) {
			UserInfoItem item = UserInfoItem.parse(snacData, pos);
			unit.items.add(item);
			pos += item.getTotalLen();
		}

		return unit;
	}

	public void setItems(List<UserInfoItem> items) {
		this.items = items;
	}

	/**
	 * Returns all user info items belonged to this unit.
	 *
	 * @return All user info items belonged to this unit
	 */
	public List<UserInfoItem> getItems() {
		return items;
	}
}
