/*
 * Defines the common MRIM frame. write serializes a fixed 44-byte header followed by the body each
 * subclass builds in assembleData. read parses a header from a stream, reads exactly the announced
 * body length and passes the bytes to the subclass picked by the message code. seq, from and
 * fromport are kept here: read copies them from the header into whatever subclass it builds, and
 * callers set them on outgoing packets before write. Every integer goes through IoUtils with the
 * same false flag, so reading and writing share one byte order.
 */
package ru.ralnerel.im.impl.mra.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ralnerel.util.IoUtils;

public abstract class MraPacket {
    // ПРОТОКОЛ
    public static final long PROTO_VERSION = 1 << 16 | 19;
    public static final int PROTO_VERSION_MAJOR = 1;
    public static final int PROTO_VERSION_MINOR = 19;
    
    /**
     * First header field; read rejects a stream whose first int differs.
     */
    public static final long CS_MAGIC = 0xDEADBEEF;
    public static final int RESERVED_LEN = 16;
    
    public static final int MRIM_CS_HELLO = 0x1001;
    public static final int MRIM_CS_HELLO_ACK = 0x1002; // Стартовый пакет сервера
    public static final int MRIM_CS_LOGIN_ACK = 0x1004; // Подтверждение входа
    public static final int MRIM_CS_LOGIN_REJ = 0x1005; // Неудачная авторизация
    public static final int MRIM_CS_PING = 0x1006;      // Пинг
    public static final int MRIM_CS_MESSAGE = 0x1008;   // Сообщение
    public static final int MRIM_CS_MESSAGE_ACK = 0x1009;
    public static final int MRIM_CS_OFFLINE_MESSAGE_ACK = 0x101D;
    public static final int MRIM_CS_LOGOUT = 0x1013;
    public static final int MRIM_CS_CONTACT_LIST2 = 0x1037; // Контакт-лист
    public static final int MRIM_CS_LOGIN2 = 0x1038;
    public static final int MRIM_CS_ANKETA_INFO = 0x1028;
    public static final int MRIM_CS_MESSAGE_RECV = 0x1011; // Подтверждение получения
    public static final int MRIM_CS_AUTHORIZE_ACK = 0x1021;
    public static final int MRIM_CS_USER_STATUS = 0x100F;
    public static final int MRIM_CS_AUTHORIZE = 0x1020;
    public static final int MRIM_CS_ADD_CONTACT_ACK = 0x101A;
    public static final int MRIM_CS_MODIFY_CONTACT_ACK = 0x101C;
    public static final int MRIM_CS_ADD_CONTACT = 0x1019;
    public static final int MRIM_CS_WP_REQUEST = 0x1029;
    public static final int MRIM_CS_MODIFY_CONTACT = 0x101B;
    public static final int MRIM_CS_DELETE_OFFLINE_MESSAGE = 0x101E;
    public static final int MRIM_CS_CHANGE_STATUS = 0x1022;
    public static final int MRIM_CS_USER_INFO = 0x1015;
    
    private long seq;
    private long from;
    private long fromport;
    
    /**
     * Returns only the body; write adds the header and takes DataSize from this array's length.
     */
    protected abstract byte[] assembleData();
    /**
     * Message code written into the header's MsgId field.
     */
    protected abstract long getMsg();
    
    public void setSeq(long seq) {
        this.seq=seq;
    }
    
    public long getSeq() {
        return seq;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getFrom() {
        return from;
    }

    public void setFromport(long fromport) {
        this.fromport = fromport;
    }

    public long getFromport() {
        return fromport;
    }
    
    public void write(OutputStream os) throws IOException {
        byte[] subData = assembleData();
        // Seven ints (28 bytes) plus 16 reserved bytes make a 44-byte header; a 10-byte body gives
        // a 54-byte frame, sent in one write call.
        byte[] data = new byte[4*7 + RESERVED_LEN + subData.length];
        // Заголовок: Magic, Proto, Seq, MsgId, DataSize, From, FromPort (по 4 байта), затем Reserved[RESERVED_LEN]
        int pos=0;
        pos += IoUtils.assembleInt(data, pos, CS_MAGIC, false);
        pos += IoUtils.assembleInt(data, pos, PROTO_VERSION, false);
        pos += IoUtils.assembleInt(data, pos, seq, false);
        pos += IoUtils.assembleInt(data, pos, getMsg(), false);
        pos += IoUtils.assembleInt(data, pos, subData.length, false);
        pos += IoUtils.assembleInt(data, pos, from, false);
        pos += IoUtils.assembleInt(data, pos, fromport, false);
        for (int i=0;i<RESERVED_LEN;i++) {
            data[i+pos] = 0;
        }
        pos += RESERVED_LEN;
        System.arraycopy(subData, 0, data, pos, subData.length);
        os.write(data);
    }
    
    /**
     * Blocks until a whole frame is read. Throws IOException on a wrong magic, an out-of-range
     * length, or a body cut short by end of stream.
     */
    public static MraPacket read(InputStream is) throws IOException {
        long magic = IoUtils.readInt(is, false);
        if (magic != CS_MAGIC) {
            throw new IOException("MRA packet ID not read");
        }
        // Разбираем заголовок
        IoUtils.readInt(is, false);
        long seq = IoUtils.readInt(is, false);
        long msg = IoUtils.readInt(is, false);
        long dlen = IoUtils.readInt(is, false);
        long from = IoUtils.readInt(is, false);
        long fromport = IoUtils.readInt(is, false);
        for (int i=0;i<RESERVED_LEN;i++) {
            // Reserved bytes are consumed one at a time so that the stream is positioned at the
            // body.
            is.read();
        }
        
        // The length must fit an int because the body becomes a single byte array.
        if (dlen < 0 || dlen > Integer.MAX_VALUE) {
            throw new IOException("dlen = "+dlen);
        }
        // readData returns fewer bytes if the stream ends early, so the size check below turns a
        // truncated frame into an exception.
        byte[] data = readData(is, dlen);
        int actualLen = data.length;
        if (actualLen != dlen) {
            throw new IOException("actualLen = "+actualLen+", dlen = "+dlen);
        }

        MraPacket mrp;
        // Codes not matched here become UnknownPacket, so read never returns null for an
        // unrecognised code.
        if (msg == MRIM_CS_HELLO_ACK) {
            mrp = new HelloAckPacket(data);
        } else if (msg == MRIM_CS_LOGIN_ACK) {
            mrp = new LoginAckPacket();
        } else if (msg == MRIM_CS_LOGIN_REJ) {
            mrp = new LoginRejPacket(data);
        } else if (msg == MRIM_CS_USER_INFO) {
            mrp = new UserInfoPacket(data);
        } else if (msg == MRIM_CS_LOGOUT) {
            mrp = new LogoutPacket(data);
        } else if (msg == MRIM_CS_CONTACT_LIST2) {
            mrp = new ContactListPacket(data);
        } else if (msg == MRIM_CS_USER_STATUS) {
            mrp = new UserStatusPacket(data);
        } else if (msg == MRIM_CS_ADD_CONTACT_ACK || msg == MRIM_CS_MODIFY_CONTACT_ACK) {
            // Both contact acknowledgements share one class, which gets msg to tell them apart.
            mrp = new ClAckPacket(data, msg);
        } else if (msg == MRIM_CS_AUTHORIZE_ACK) {
            mrp = new AuthPacket(data, msg);
        } else if (msg == MRIM_CS_MESSAGE_ACK) {
            mrp = new MessagePacket(data, msg);
        } else if (msg == MRIM_CS_OFFLINE_MESSAGE_ACK) {
            mrp = new OfflineMsgPacket(data, msg);
        } else if (msg == MRIM_CS_ANKETA_INFO) {
            mrp = new AnketaInfoPacket(data);
        } else if (msg == MRIM_CS_MESSAGE_RECV) {
            mrp = new MessageRcvPacket(data);
        } else {
            mrp = new UnknownPacket(msg, data);
        }
        // Set after construction, taken from the header rather than the body.
        mrp.seq = seq;
        mrp.from = from;
        mrp.fromport = fromport;
        
        return mrp;
    }
    
    /**
     * Copies up to dlen bytes in chunks of at most 8192; for dlen 20000 with full reads the chunks
     * are 8192, 8192 and 3616. It stops at end of stream and returns what it has gathered so far.
     */
    private static byte[] readData(InputStream is, long dlen) throws IOException {
        byte[] buf = new byte[8192];
        // Initial capacity is capped at 8192, so a large announced length is not allocated up
        // front.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int)Math.min(dlen, buf.length));
        long remaining = dlen;
        while (remaining > 0) {
            int n = is.read(buf, 0, (int)Math.min(buf.length, remaining));
            if (n < 0) {
                break;
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }
}
