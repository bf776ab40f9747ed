package ru.ralnerel.im.impl.mra.protocol;

/**
 * A packet carried as its message code and raw data: sent for HELLO and PING, and made by read
 * for any code it does not parse.
 */
public class UnknownPacket extends MraPacket {
    private long msg;
    private byte[] data;

    public UnknownPacket(long msg, byte[] data) {
        this.msg = msg;
        this.data = data;
    }

    protected long getMsg() {
        return msg;
    }

    protected byte[] assembleData() {
        return data;
    }
}
