/*
 * Meta request built by passing 62 to MetaRequestUnit, with an empty value: nothing written, size
 * zero.
 */
package ru.ralnerel.im.impl.icq.oscar;

public class DeleteOfflineMsgUnit extends MetaRequestUnit {
	public DeleteOfflineMsgUnit() {
		super(62);
	}

	@Override
	protected void assembleValue(byte[] value) {
	}

	@Override
	protected int getValueSize() {
		return 0;
	}
}
