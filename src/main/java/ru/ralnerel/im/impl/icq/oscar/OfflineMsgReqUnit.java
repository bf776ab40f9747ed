/*
 * Offline-message request: a meta request with data type 0x003c and no payload, assembling to 14
 * bytes.
 */
package ru.ralnerel.im.impl.icq.oscar;

public class OfflineMsgReqUnit extends MetaRequestUnit {

	public OfflineMsgReqUnit() {
		super(0x003c);
	}

	@Override
	protected void assembleValue(byte[] value) {
		// no op
	}

	@Override
	protected int getValueSize() {
		return 0;
	}
}
