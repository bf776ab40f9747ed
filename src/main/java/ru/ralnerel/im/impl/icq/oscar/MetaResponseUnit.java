/*
 * Picks a meta response subclass from a meta-family response payload by its request type, and for
 * 0x07da also by a subtype. Unrecognized types give null.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

public abstract class MetaResponseUnit extends SnacUnit {

	public static SnacUnit parse(byte[] snacData) {
		return parseUnit(snacData);
	}

	public static MetaResponseUnit parseUnit(byte[] snacData) {
		// Offset 10 is where MetaRequestUnit places the data type (4-byte TLV header, 2-byte
		// length, 4-byte UIN). The request number after it is skipped.
		int p = 10;
		int requestType = IoUtils.parseShort(snacData, p, false);
		p += 2 + 2;
		int subType = -1;
		if (requestType == 0x07da) {
			subType = IoUtils.parseShort(snacData, p, false);
			p += 2;
		}
		MetaResponseUnit mrp = null;
		if (requestType == 0x07da && subType == 0x01ae) {
			mrp = new UinResponseUnit(snacData, p);
		} else if (requestType == 0x41) {
			mrp = new OfflineMsgUnit(snacData, p);
		} else if (requestType == 0x42) {
			mrp = new EndOfOfflineMsgsUnit();
		} else {
			// Other types give null, so SnacUnit.parse falls back to a raw SnacUnit.
			return null;
		}
		return mrp;
	}
}
