/*
 * Frames units on a byte stream. Each frame is the FLAP_ID marker, a channel byte, a 2-byte
 * sequence number, a 2-byte payload length and the payload. read parses one frame and passes the
 * payload to the parse method of the unit class for its channel. write sends the header and the
 * bytes from assemble, which subclasses override.
 */
package ru.ralnerel.im.impl.icq.oscar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ralnerel.util.IoUtils;

public class FlapUnit {
	public static final String TAG = "IcqAccount";

	public static final int FLAP_ID = 0x2a;

	public static final int CHANNEL_CONNECT = 1;
	public static final int CHANNEL_SNAC = 2;
	public static final int CHANNEL_DISCONNECT = 4;
	public static final int CHANNEL_KEEPALIVE = 5;

	private int channel;
	private int seqNumber;
	private int dataSize;

	public FlapUnit(int channel) {
		this.channel = channel;
	}

	public static FlapUnit read(InputStream is) throws IOException {
		// At end of stream read returns -1, which also fails this check.
		int id = is.read();
		if (id != FLAP_ID)
			throw new IOException("Flap ID not received");

		int channel = is.read();
		int seqNumber = IoUtils.readShort(is);
		int dataSize = IoUtils.readShort(is);

		byte[] data = new byte[dataSize];
		int actualLen = IoUtils.readFully(is, data);

		// A short read, such as a stream ending mid-payload, is reported here.
		if (dataSize != actualLen)
			throw new IOException("dataSize = " + dataSize + ", actualLen = " + actualLen);

		FlapUnit unit;
		switch (channel) {
			case CHANNEL_CONNECT:
				unit = ConnectUnit.parse(data);
				break;
			case CHANNEL_SNAC:
				unit = SnacUnit.parse(data);
				break;
			case CHANNEL_DISCONNECT:
				unit = DisconnectUnit.parse(data);
				break;
			case CHANNEL_KEEPALIVE:
				unit = KeepAliveUnit.parse(data);
				break;
			default:
				throw new IOException("Unknown channel: " + channel);
		}
		// The header values are copied onto the parsed unit; dataSize is kept for inspection only,
		// since write sends the length of assemble instead.
		unit.setChannel(channel);
		unit.setSeqNumber(seqNumber);
		unit.setDataSize(dataSize);
		return unit;
	}

	public void write(OutputStream os) throws IOException {
		os.write(FLAP_ID);
		os.write(channel);
		IoUtils.writeShort(os, seqNumber);
		byte[] data = assemble();
		IoUtils.writeShort(os, data.length);
		os.write(data);
		os.flush();
	}

	/**
	 * The base unit has an empty payload, so write sends a zero length.
	 */
	public byte[] assemble() {
		return new byte[0];
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getChannel() {
		return channel;
	}

	public void setSeqNumber(int seqNumber) {
		this.seqNumber = seqNumber;
	}

	public int getSeqNumber() {
		return seqNumber;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public int getDataSize() {
		return dataSize;
	}
}
