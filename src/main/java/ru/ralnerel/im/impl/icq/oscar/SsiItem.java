package ru.ralnerel.im.impl.icq.oscar;

import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.im.impl.icq.OscarUtils;
import ru.ralnerel.util.IoUtils;

/**
 * SSI-item.
 */
public class SsiItem {
	public static final int BUDDY = 0;
	public static final int GROUP = 1;
	public static final int PDINFO = 4;

	private String name;
	private int groupId;
	private int itemId;
	private int type;
	private List<Tlv> tlvs = new ArrayList<Tlv>();
	private int totalLen = -1;

	/**
	 * Sets the name of this item. If it is a group, this is the name of the
	 * group.
	 *
	 * @param name The new name of this item
	 */
	public void setName(String name) {
		this.name = name;
		this.totalLen = -1;
	}

	/**
	 * Returns the name of this item. If it is a group, this is the name of the
	 * group. If this item is a buddy, this is the uid of the buddy.
	 *
	 * @return The name of this item
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the group id of this item.
	 *
	 * @param groupId The new group id of this item
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * Returns the group id of this item. If this item is group, this is the
	 * group id of the group. If this item is a buddy, this is the group id of
	 * the group the buddy belongs to.
	 *
	 * @return The group id of this item
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * Sets the item id of this item.
	 *
	 * @param itemId The new item id of this item
	 */
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	/**
	 * Returns the item id of this item.
	 *
	 * @return The item id of this item
	 */
	public int getItemId() {
		return itemId;
	}

	/**
	 * Sets the type of this item.
	 *
	 * @param type The new type of this item
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the type of this item.
	 *
	 * @return The type of this item
	 */
	public int getType() {
		return type;
	}

	/**
	 * Disassembles snacData with the beginning at the given offset and returns
	 * disassembled <code>SsiItem</code>.
	 */
	public static SsiItem parse(byte[] snacData, int offset) {
		SsiItem item = new SsiItem();
		int pos = offset;

		int nameLen = IoUtils.parseShort(snacData, pos);
		pos += 2;
		byte[] rawName = new byte[nameLen];
		System.arraycopy(snacData, pos, rawName, 0, nameLen);
		item.name = OscarUtils.parseString(rawName, 0, OscarUtils.CHARSET_UTF8);
		pos += nameLen;
		item.groupId = IoUtils.parseShort(snacData, pos);
		pos += 2;
		item.itemId = IoUtils.parseShort(snacData, pos);
		pos += 2;
		item.type = IoUtils.parseShort(snacData, pos);
		pos += 2;
		int dataLen = IoUtils.parseShort(snacData, pos);
		pos += 2;
		Tlv tlv;
		for (int dataOff = 0; dataOff < dataLen;
				dataOff += tlv.getValue().length + 4) {
			tlv = Tlv.parse(snacData, pos + dataOff);
			item.tlvs.add(tlv);
		}

		item.totalLen = pos + dataLen - offset;

		return item;
	}

	/**
	 * Assembles this item into the specified array at the given offset.
	 */
	public void assemble(byte[] data, int offset) {
		byte[] nameRaw = OscarUtils.assembleString(name, OscarUtils.CHARSET_UTF8);
		IoUtils.assembleShort(data, offset, nameRaw.length);
		System.arraycopy(nameRaw, 0, data, offset + 2, nameRaw.length);
		int pos = offset + 2 + nameRaw.length;
		IoUtils.assembleShort(data, pos, groupId);
		pos += 2;
		IoUtils.assembleShort(data, pos, itemId);
		pos += 2;
		IoUtils.assembleShort(data, pos, type);
		pos += 2;
		int dataLen = 0;
		for (Tlv tlv : tlvs) {
			dataLen += tlv.getValue().length + 4;
		}
		IoUtils.assembleShort(data, pos, dataLen);
		pos += 2;
		for (Tlv tlv : tlvs) {
			tlv.assemble(data, pos);
			pos += tlv.getValue().length + 4;
		}
	}

	/**
	 * Sets total length of this SSI-item in bytes.
	 */
	public void setTotalLen(int totalLen) {
		this.totalLen = totalLen;
	}

	/**
	 * Returns total length of this SSI-item in bytes. If the underlying total
	 * length field has its initial value (unknown), then its value is
	 * calculated.
	 */
	public int getTotalLen() {
		if (totalLen == -1) {
			byte[] nameRaw = OscarUtils.assembleString(name, OscarUtils.CHARSET_UTF8);
			totalLen = 2 + nameRaw.length + 2 + 2 + 2 + 2;
			int dataLen = 0;
			if (tlvs != null) {
				for (Tlv tlv : tlvs) {
					dataLen += tlv.getValue().length + 4;
				}
			}
			totalLen += dataLen;
		}
		return totalLen;
	}

	public void setTlvs(List<Tlv> tlvs) {
		this.tlvs = tlvs;
		this.totalLen = -1;
	}

	public List<Tlv> getTlvs() {
		return tlvs;
	}

	/**
	 * Gets the value of a TLV by its type.
	 *
	 * @param type Type of TLV to find.
	 * @return Value of the found TLV. If not found the <code>null</code>
	 *         returned.
	 */
	public byte[] get(int type) {
		if (tlvs == null) {
			return null;
		}
		for (Tlv tlv : this.tlvs) {
			if (tlv.getType() == type) {
				return tlv.getValue();
			}
		}
		return null;
	}
}
