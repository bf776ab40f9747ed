package ru.ralnerel.im.impl.icq.oscar;

import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.util.IoUtils;

/**
 * <code>SsiUnit</code> contains all information about SSI-items
 * (packed in to <code>byte[]</code>). This class is designed
 * to extract this information.
 */
public class SsiUnit extends SnacUnit {
	private SsiItem[] items;
	private Long lastChange;
	private boolean changingGroups;

	/**
	 * Disassembles snacData and returns disassembled <code>SsiUnit</code>.
	 */
	public static SsiUnit parse(byte[] snacData, int familyCommand) {
		SsiUnit unit = new SsiUnit();
		int pos = 0;
		int maxPos = snacData.length;

		if (familyCommand == COMMAND_SSI_REPLY) {
			// skip the leading byte and the item count
			pos += 1;
			pos += 2;

			//we should subtract 4 bytes at the end of the block that are readLastChange
			maxPos -= 4;
		}

		List<SsiItem> itemList = new ArrayList<SsiItem>();
		for (; pos < maxPos;) {
			SsiItem item = SsiItem.parse(snacData, pos);
			itemList.add(item);
			pos += item.getTotalLen();
		}
		unit.items = itemList.toArray(new SsiItem[0]);

		if (familyCommand == COMMAND_SSI_REPLY && pos < snacData.length) {
			unit.lastChange = IoUtils.parseInt(snacData, pos);
		}

		return unit;
	}

	@Override
	protected byte[] assembleSnacUnit() {
		int itemLen = 0;
		for (SsiItem item : items) {
			itemLen += item.getTotalLen();
		}
		if (getFamilyCommand() == COMMAND_SSI_REPLY) {
			// Add leading byte, item count and last change time
			itemLen += 1 + 2 + 4;
		}

		byte[] data = new byte[itemLen];

		int pos = 0;
		if (getFamilyCommand() == COMMAND_SSI_REPLY) {
			data[pos] = (byte)0;
			pos++;
			IoUtils.assembleShort(data, pos, items.length);
			pos += 2;
		}

		for (int i = 0; i < items.length; i++) {
			items[i].assemble(data, pos);
			pos += items[i].getTotalLen();
		}

		if (getFamilyCommand() == COMMAND_SSI_REPLY) {
			IoUtils.assembleInt(data, pos, lastChange.longValue());
		}

		return data;
	}

	public void setItems(SsiItem[] items) {
		this.items = items;
	}

	public SsiItem[] getItems() {
		return items;
	}

	public void setLastChange(Long lastChange) {
		this.lastChange = lastChange;
	}

	public Long getLastChange() {
		return lastChange;
	}

	public void setChangingGroups(boolean changingGroups) {
		this.changingGroups = changingGroups;
	}

	public boolean isChangingGroups() {
		return changingGroups;
	}
}
