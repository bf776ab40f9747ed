/*
 * Encodes and decodes the body of chat message packets. One constructor parses a received body;
 * the other, together with the setters, prepares an outgoing one that assembleData serializes
 * according to msg and flags. Both directions use one layout: an optional message id (only for
 * MRIM_CS_MESSAGE_ACK), then flags, an email, and either a Base64 authorization blob or text. The
 * AUTHORIZE bit is tested before the CP1251 bit, so it decides the body shape when both are set.
 */
package ru.ralnerel.im.impl.mra.protocol;

import biz.source_code.base64Coder.Base64Coder;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

public class MessagePacket extends MraPacket {
    
    /**
     * Packet code this body belongs to; it decides whether msgId comes first and whether the
     * trailing extra-parameters int is written.
     */
    private long msg;
    private long flags;
    private String email;
    private String authSenderNick;
    private String authRequestText;
    private String message;
    private long msgId;
    
    public static final int MESSAGE_FLAG_AUTHORIZE = 0x8;
    public static final int MESSAGE_FLAG_CP1251 = 0x00200000;
    public static final int MESSAGE_FLAG_NORECV = 0x4;
    public static final int MESSAGE_FLAG_NOTIFY = 0x400;
    
    
    /**
     * Реакция на чужое MRIM_CS_MESSAGE
     */
    public MessagePacket(byte[] data, long msg) {
        this.msg = msg;
        int pos = 0;
        
        if (msg==MRIM_CS_MESSAGE_ACK) {
            // The message id is the leading int only in the ACK variant; other codes start
            // directly with flags.
            msgId=IoUtils.parseInt(data, pos, false);
            pos+=4;
        }
        flags=IoUtils.parseInt(data, pos, false);
        pos+=4;
        email=MraUtils.parseCp1251Lps(data, pos);
        // Skips a 4-byte length prefix plus one byte per character of the CP1251 string.
        pos+=4+email.length();
        
        // Example: flags 0x00200008 has both bits set but takes this branch, so message stays null
        // and only authSenderNick and authRequestText are filled.
        if ((flags&MESSAGE_FLAG_AUTHORIZE)==MESSAGE_FLAG_AUTHORIZE) {
            String base64=MraUtils.parseCp1251Lps(data, pos);
            byte[] authData=Base64Coder.decode(base64);
            
            // pos is reused as an offset into authData, not data, and the leading 4-byte type is
            // skipped unread.
            pos=0;
            pos+=4; // Тип
            authSenderNick=MraUtils.parseUnicodeLps(authData, pos);
            // Unicode strings take two bytes per character, so the offset grows by 4 plus twice
            // the length.
            pos+=4+authSenderNick.length()*2;
            authRequestText=MraUtils.parseUnicodeLps(authData, pos);
            pos+=4+authRequestText.length()*2;
        } else if ((flags&MESSAGE_FLAG_CP1251)==MESSAGE_FLAG_CP1251) {
            message=MraUtils.parseCp1251Lps(data, pos);
        } else {
            message=MraUtils.parseUnicodeLps(data, pos);
        }
    }
    
    /**
     * Creates an empty outgoing packet. Before assembleData, which calls length() on them, email
     * must be set, and also either message or both auth strings, depending on flags.
     */
    public MessagePacket(long msg) {
        this.msg=msg;
    }

    protected byte[] assembleData() {
        String base64=null;
        int length;

        if ((flags&MESSAGE_FLAG_AUTHORIZE)==MESSAGE_FLAG_AUTHORIZE) {
            // Holds the type int, two 4-byte length prefixes (4*2) and two bytes per character of
            // each string.
            byte[] authData=new byte[4+4*2+authSenderNick.length()*2+authRequestText.length()*2];
            int pos=0;
            // The type int written here is 2.
            pos+=IoUtils.assembleInt(authData, pos, 2L, false);
            pos+=MraUtils.assembleUnicodeLps(authData, pos, authSenderNick);
            pos+=MraUtils.assembleUnicodeLps(authData, pos, authRequestText);
            
            base64=new String(Base64Coder.encode(authData));
            // Body size is a 4-byte prefix plus one byte per Base64 character.
            length=4+base64.length();
        } else {
            length=4+message.length()*2;
        }
        
        // The 8 covers flags and the email length prefix; the extra 4 is the trailing parameter
        // int sent only with MRIM_CS_MESSAGE.
        byte[] data=new byte[8+length+(msg==MRIM_CS_MESSAGE ? 4 : 0)+email.length()];
        
        int pos=0;
        if (msg==MRIM_CS_MESSAGE_ACK) {
            pos+=IoUtils.assembleInt(data, pos, msgId, false);
        }
        pos+=IoUtils.assembleInt(data, pos, flags, false);
        pos+=MraUtils.assembleCp1251Lps(data, pos, email);
        
        if ((flags&MESSAGE_FLAG_AUTHORIZE)==MESSAGE_FLAG_AUTHORIZE) {
            pos+=MraUtils.assembleCp1251Lps(data, pos, base64);
        } else if ((flags&MESSAGE_FLAG_CP1251)==MESSAGE_FLAG_CP1251) {
            pos+=MraUtils.assembleCp1251Lps(data, pos, message);
        } else {
            pos+=MraUtils.assembleUnicodeLps(data, pos, message);
        }
        
        if (msg==MRIM_CS_MESSAGE) {
            // Written as zero; ACK packets carry no such trailer.
            IoUtils.assembleInt(data, pos, 0L, false); // Дополнительные параметры
        }
        
        return data;
    }
    
    public void setMsg(long msg) {
        this.msg = msg;
    }

    public long getMsg() {
        return msg;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setAuthSenderNick(String authSenderNick) {
        this.authSenderNick = authSenderNick;
    }

    public String getAuthSenderNick() {
        return authSenderNick;
    }

    public void setAuthRequestText(String authRequestText) {
        this.authRequestText = authRequestText;
    }

    public String getAuthRequestText() {
        return authRequestText;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getMsgId() {
        return msgId;
    }
    

}
