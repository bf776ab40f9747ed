/*
 * Represents a SNAC frame and is the entry point for decoding one. parse splits off the header,
 * dispatches the payload to a typed subclass by family and command, and otherwise falls back to a
 * plain SnacUnit holding the raw bytes. assemble reverses this: it asks assembleSnacUnit for the
 * payload, so subclasses can build it from their fields, and prefixes the 10-byte header. The
 * header fields live here and are set on every parsed unit.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.util.IoUtils;

public class SnacUnit extends FlapUnit {

	public final static int FAMILY_GENERAL = 1;
	public final static int FAMILY_BUDDY_LIST = 3;
	public final static int FAMILY_ICBM = 4;
	public final static int FAMILY_SSI = 19;
	public final static int FAMILY_META = 21;

	/**
	 * Command ids are only unique within a family; COMMAND_META_REQUEST and COMMAND_CLI_READY
	 * share the value 2, so parse always switches on the family first.
	 */
	public final static int COMMAND_ERROR = 1;
	public final static int COMMAND_META_REQUEST = 2;
	public final static int COMMAND_META_RESPONSE = 3;
	public final static int COMMAND_CLI_READY = 2;
	public final static int COMMAND_USER_ONLINE = 0x000b;
	public final static int COMMAND_USER_OFFLINE = 0x000c;
	public final static int COMMAND_ICBM_SEND = 6;
	public final static int COMMAND_ICBM_RECIEVE = 7;
	public final static int COMMAND_SET_STATUS = 0x001e;
	public final static int COMMAND_SSI_REQUEST = 0x0004;
	public final static int COMMAND_SSI_REPLY = 0x0006;
	public final static int COMMAND_SSI_ACTIVATE = 0x0007;
	public final static int COMMAND_SSI_ADD = 8;
	public final static int COMMAND_SSI_UPDATE = 9;
	public final static int COMMAND_SSI_REMOVE = 10;
	public final static int COMMAND_SSI_EDIT_BEGIN = 17;
	public final static int COMMAND_SSI_EDIT_END = 18;
	public final static int COMMAND_SSI_RESULT = 14;
	public final static int COMMAND_SSI_SEND_AUTH_REQ = 24;
	public final static int COMMAND_SSI_RECEIVE_AUTH_REQ = 25;
	public final static int COMMAND_SSI_SEND_AUTH_REPLY = 26;
	public final static int COMMAND_SSI_RECEIVE_AUTH_REPLY = 27;
	public final static int COMMAND_SSI_GRANT_FUTURE_AUTH = 20;

	// Message Family
	private int familyId;
	/**
	 * Bit 0x8000 marks an optional length-prefixed block after the header, which parse skips and
	 * does not keep.
	 */
	private int flags;
	private long requestId;
	// SNAC data
	private int familyCommand;
	/**
	 * Raw payload. parse sets it only on the fallback unit, and assemble uses it when
	 * assembleSnacUnit gives null.
	 */
	private byte[] snacData;

	public SnacUnit() {
		super(CHANNEL_SNAC);
	}

	public void setFamilyId(int familyId) {
		this.familyId = familyId;
	}

	public int getFamilyId() {
		return familyId;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setFamilyCommand(int familyCommand) {
		this.familyCommand = familyCommand;
	}

	public int getFamilyCommand() {
		return familyCommand;
	}

	/**
	 * Header layout is family 2 bytes, command 2, flags 2, request id 4, so the payload starts at
	 * 10 unless the optional block follows. Example: flags 0x8000 with block length 3 move the
	 * payload start to 10 + 2 + 3 = 15.
	 */
	public static SnacUnit parse(byte[] data) {
		int p = 0;
		// Заполнение структуры данных
		int familyId = IoUtils.parseShort(data, p);
		p += 2;
		int familyCommand = IoUtils.parseShort(data, p);
		p += 2;
		int flags = IoUtils.parseShort(data, p);
		p += 2;
		long requestId = IoUtils.parseInt(data, p);
		p += 4;
		if ((flags & 0x8000) == 0x8000) {
			int unknownLen = IoUtils.parseShort(data, p);
			// Rejecting an overlong block here keeps snacLen from going negative below.
			if (unknownLen < 0 || p + 2 + unknownLen > data.length) {
				throw new IllegalArgumentException("Optional data length exceeds packet size: " + unknownLen);
			}
			p += 2 + unknownLen;
		}
		int snacLen = data.length - p;
		byte[] snacData = new byte[snacLen];
		System.arraycopy(data, p, snacData, 0, snacLen);
		SnacUnit unit = null;
		// A null result leads to the raw fallback below. That happens for families and commands
		// with an empty or missing case, and when a subclass parser returns null, e.g. IcbmUnit
		// for a non-plain channel or MetaResponseUnit for an unknown type.
		switch (familyId) {
			case FAMILY_GENERAL:
				break;
			case FAMILY_BUDDY_LIST:
				switch (familyCommand) {
					case COMMAND_USER_ONLINE:
					case COMMAND_USER_OFFLINE:
						unit = UserInfoUnit.parseUnit(snacData);
						break;
				}
				break;
			case FAMILY_ICBM:
				switch (familyCommand) {
					case COMMAND_ICBM_SEND:
					case COMMAND_ICBM_RECIEVE:
						unit = IcbmUnit.parse(snacData, familyCommand);
						break;
				}
				break;
			case FAMILY_SSI:
				switch (familyCommand) {
					case COMMAND_SSI_REQUEST:
						break;
					case COMMAND_SSI_REPLY:
					case COMMAND_SSI_ADD:
					case COMMAND_SSI_UPDATE:
					case COMMAND_SSI_REMOVE:
						unit = SsiUnit.parse(snacData, familyCommand);
						break;
					// The SSI family also routes the user online/offline command ids to
					// UserInfoUnit.
					case COMMAND_USER_ONLINE:
					case COMMAND_USER_OFFLINE:
						unit = UserInfoUnit.parseUnit(snacData);
						break;
					case COMMAND_SSI_EDIT_BEGIN:
						break;
					case COMMAND_SSI_EDIT_END:
						break;
					case COMMAND_SSI_RESULT:
						unit = SsiResultUnit.parseUnit(snacData);
						break;
					case COMMAND_SSI_SEND_AUTH_REQ:
					case COMMAND_SSI_SEND_AUTH_REPLY:
					case COMMAND_SSI_RECEIVE_AUTH_REQ:
					case COMMAND_SSI_RECEIVE_AUTH_REPLY:
						unit = SsiAuthUnit.parse(snacData, familyCommand);
						break;
					case COMMAND_SSI_GRANT_FUTURE_AUTH:
						break;
				}
				break;
			case FAMILY_META:
				switch (familyCommand) {
					case COMMAND_META_RESPONSE:
						unit = MetaResponseUnit.parseUnit(snacData);
						break;
				}
				break;
		}
		if (unit == null) {
			unit = new SnacUnit();
			unit.setSnacData(snacData);
		}
		// Copied after dispatch because typed parsers only see the payload; this way typed units
		// still reassemble with the same header.
		unit.setFamilyId(familyId);
		unit.setFamilyCommand(familyCommand);
		unit.setFlags(flags);
		unit.setRequestId(requestId);
		return unit;
	}

	@Override
	public byte[] assemble() {
		// A null from assembleSnacUnit falls back to the stored raw payload.
		byte[] snacData = assembleSnacUnit();
		if (snacData == null) {
			snacData = this.snacData;
		}
		byte[] data = new byte[10 + snacData.length];
		IoUtils.assembleShort(data, 0, familyId);
		IoUtils.assembleShort(data, 2, familyCommand);
		IoUtils.assembleShort(data, 4, flags);
		IoUtils.assembleInt(data, 6, requestId);
		System.arraycopy(snacData, 0, data, 10, snacData.length);
		return data;
	}

	/**
	 * Override point for subclasses that build their payload from fields; a null return makes
	 * assemble use snacData.
	 */
	protected byte[] assembleSnacUnit() {
		return snacData;
	}

	public void setSnacData(byte[] snacData) {
		this.snacData = snacData;
	}

	public byte[] getSnacData() {
		return snacData;
	}
}
