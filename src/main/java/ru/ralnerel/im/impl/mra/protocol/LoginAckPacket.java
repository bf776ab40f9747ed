package ru.ralnerel.im.impl.mra.protocol;

/**
 * Acknowledgement with only a message code; assembling it throws.
 */
public class LoginAckPacket extends MraPacket {
    protected long getMsg() {
        return 4100L;
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }
}
