/*
 * Carries the ping period as a single 4-byte word, both when parsed from received bytes and when
 * assembled for sending.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.util.IoUtils;

public class HelloAckPacket extends MraPacket {
    private long pingPeriod;

    protected long getMsg() {
        return MRIM_CS_HELLO_ACK;
    }

    protected byte[] assembleData() {
        byte data[] = new byte[4];
        IoUtils.assembleInt(data, 0, pingPeriod, false);
        return data;
    }

    /**
     * Only the first four bytes are read; any more are ignored.
     */
    public HelloAckPacket(byte[] data) {
        pingPeriod = IoUtils.parseInt(data, 0, false);
    }

    /**
     * @param pingPeriod the pingPeriod to set
     */
    public void setPingPeriod(long pingPeriod) {
        this.pingPeriod = pingPeriod;
    }

    /**
     * @return the pingPeriod
     */
    public long getPingPeriod() {
        return pingPeriod;
    }
}
