/*
 * Stands for MRIM_CS_LOGIN_ACK, which has no fields and cannot be assembled.
 */
package ru.ralnerel.im.impl.mra.protocol;

public class LoginAckPacket extends MraPacket {
    protected long getMsg() {
        return MRIM_CS_LOGIN_ACK;
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }
}
