/*
 * Carries one CP1251 length-prefixed email under a message code chosen by the caller, so the same
 * class is both parsed from received bytes and assembled for sending.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;

public class AuthPacket extends MraPacket {
    private String email;
    private long msg;

    protected long getMsg() {
        return msg;
    }

    protected byte[] assembleData() {
        // Sizing by email.length() assumes one CP1251 byte per char; without data the email must
        // be set first.
        byte[] data = new byte[email.length() + 4];
        MraUtils.assembleCp1251Lps(data, 0, email);
        return data;
    }

    public AuthPacket(byte[] data, long msg) {
        email = MraUtils.parseCp1251Lps(data, 0);
        this.msg = msg;
    }

    public AuthPacket(long msg) {
        this.msg = msg;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }
}
