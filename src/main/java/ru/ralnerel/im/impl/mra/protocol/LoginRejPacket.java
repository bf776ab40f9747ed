/*
 * Holds the reason text of a MRIM_CS_LOGIN_REJ reply, read as a CP1251 length-prefixed string at
 * offset 0; assembleData throws, so it is only built from received bytes.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;

public class LoginRejPacket extends MraPacket {
    private String reason;

    protected long getMsg() {
        return MRIM_CS_LOGIN_REJ;
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }

    public LoginRejPacket(byte[] data) {
        reason = MraUtils.parseCp1251Lps(data, 0);
    }

    /**
     * @param reason the reason to set
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }
}
