/*
 * Keep-alive FLAP frame with no payload: parse ignores its input and assemble yields an empty
 * array.
 */
package ru.ralnerel.im.impl.icq.oscar;

/**
 * keep alive flap unit
 *
 */
public class KeepAliveUnit extends FlapUnit {

    public KeepAliveUnit() {
        super(CHANNEL_KEEPALIVE);
    }

    public static KeepAliveUnit parse(byte[] data) {
        return new KeepAliveUnit();
    }

    @Override
    public byte[] assemble() {
        return new byte[0];
    }
}
