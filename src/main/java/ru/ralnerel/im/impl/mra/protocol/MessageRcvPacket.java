/*
 * A receipt confirmation for one message, addressed by email and message id. It is either parsed
 * from a received body or built with setters and serialized as the CP1251 email followed by the
 * id.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

/**
 * RECV - подтверждение получения сообщения.
 */
public class MessageRcvPacket extends MraPacket {

    private String email;
    private long msgId;

    public MessageRcvPacket(byte[] data) {
        int pos = 0;
        email = MraUtils.parseCp1251Lps(data, pos);
        pos += 4 + email.length();

        msgId = IoUtils.parseInt(data, pos, false);
        pos += 4;
    }

    public MessageRcvPacket() {
    }

    @Override
    protected long getMsg() {
        return MRIM_CS_MESSAGE_RECV;
    }

    @Override
    protected byte[] assembleData() {
        byte[] data = new byte[8 + email.length()];

        int pos = 0;

        pos += MraUtils.assembleCp1251Lps(data, pos, email);

        pos += IoUtils.assembleInt(data, pos, msgId, false);

        return data;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}
