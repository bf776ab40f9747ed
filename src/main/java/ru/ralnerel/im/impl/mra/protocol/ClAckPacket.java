/*
 * Holds a reply's message code, given by the caller instead of being fixed, and the status word
 * read from the first four bytes; CONTACT_OPER_SUCCESS is the zero status to compare it with.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.util.IoUtils;

public class ClAckPacket extends MraPacket {
    public final static int CONTACT_OPER_SUCCESS = 0;

    private long msg;
    private long status;

    public ClAckPacket(byte[] data, long msg) {
        this.msg = msg;
        this.status = IoUtils.parseInt(data, 0, false);
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }

    public long getMsg() {
        return msg;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(long status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public long getStatus() {
        return status;
    }
}
