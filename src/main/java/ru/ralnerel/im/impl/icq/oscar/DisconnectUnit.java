/*
 * Models the disconnect-channel payload as a flat TLV list with no version prefix. getType derives
 * the kind: a cookie means SRV_COOKIE, otherwise an error code means SRV_GOODBYE, otherwise
 * CLI_GOODBYE, whose payload is empty. assemble writes the uin TLV first when present, then the
 * kind's own TLVs.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.im.impl.icq.OscarUtils;
import ru.ralnerel.util.IoUtils;

public class DisconnectUnit extends FlapUnit {
	public static final int SRV_COOKIE = 1;
	public static final int SRV_GOODBYE = 2;
	public static final int CLI_GOODBYE = 3;

	private String uin;
	private String server;
	private byte[] cookie;
	private Integer error;
	private String description;

	public DisconnectUnit() {
		super(CHANNEL_DISCONNECT);
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getUin() {
		return uin;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setCookie(byte[] cookie) {
		this.cookie = cookie;
	}

	public byte[] getCookie() {
		return cookie;
	}

	public void setError(int error) {
		this.error = error;
	}

	public Integer getError() {
		return error;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return cookie != null ? SRV_COOKIE : (error != null ? SRV_GOODBYE : CLI_GOODBYE);
	}

	/**
	 * Types 8 and 9 both fill error, and 4 and 11 both fill description; unknown types are skipped
	 * and a later TLV overwrites an earlier one.
	 */
	public static DisconnectUnit parse(byte[] data) {
		DisconnectUnit unit = new DisconnectUnit();
		for (int i = 0; i < data.length; ) {
			Tlv tlv = Tlv.parse(data, i);
			i += tlv.getValue().length + 4;
			switch (tlv.getType()) {
				case 1:
					unit.uin = IoUtils.parseString(tlv.getValue());
					break;
				case 5:
					unit.server = IoUtils.parseString(tlv.getValue());
					break;
				case 6:
					unit.cookie = tlv.getValue();
					break;
				case 8:
				case 9:
					unit.error = IoUtils.parseShort(tlv.getValue(), 0);
					break;
				case 4:
				case 11:
					unit.description = IoUtils.parseString(tlv.getValue());
					break;
			}
		}
		return unit;
	}

	@Override
	public byte[] assemble() {
		final int type = getType();
		// Example: SRV_GOODBYE with no uin and description "bye" needs 7 bytes for the description
		// TLV plus 6 for the error, 13 in all. SRV_COOKIE needs uin, server and cookie all set.
		int len = 0;
		switch (type) {
			case SRV_COOKIE:
				len += uin.length() + 4;
				len += server.length() + 4;
				len += cookie.length + 4;
				break;
			case SRV_GOODBYE:
				if (uin != null) len += uin.length() + 4;
				len += description.length() + 4;
				len += 6;
				break;
			case CLI_GOODBYE:
				break;
		}

		byte[] data = new byte[len];

		int i = 0;
		if (type != CLI_GOODBYE && uin != null) {
			OscarUtils.assembleStringTlv(data, i, uin, 1);
			i += uin.length() + 4;
		}

		switch (type) {
			case SRV_COOKIE:
				OscarUtils.assembleStringTlv(data, i, server, 5);
				i += server.length() + 4;
				new Tlv(6, cookie).assemble(data, i);
				i += cookie.length + 4;
				break;
			case SRV_GOODBYE:
				OscarUtils.assembleStringTlv(data, i, description, 4);
				i += description.length() + 4;

				// error cannot be null here, because getType returns SRV_GOODBYE only when it is
				// set.
				OscarUtils.assembleShortTlv(data, i, error, 8);
				i += 6;
				break;
		}

		return data;
	}
}
