/*
 * Holds the reason word of a MRIM_CS_LOGOUT message, read from the first four bytes of received
 * data; assembleData throws, so the packet cannot be assembled.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.util.IoUtils;

public class LogoutPacket extends MraPacket {
    private long reason;
    
    protected long getMsg() {
        return MRIM_CS_LOGOUT;
    }
            
    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }
    
    public LogoutPacket(byte[] data) {
        reason = IoUtils.parseInt(data, 0, false);
    }
    
    /**
     * @param reason the reason to set
     */
    public void setReason(long reason) {
        this.reason = reason;
    }
    
    /**
     * @return the reason
     */
    public long getReason() {
        return reason;
    }    
}
