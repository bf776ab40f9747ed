/*
 * Carries an offline message identified by two ids. The parsing constructor reads both ids and,
 * for MRIM_CS_OFFLINE_MESSAGE_ACK only, the CP1251 text. assembleData writes just the ids for
 * MRIM_CS_DELETE_OFFLINE_MESSAGE, and the ids plus the text for any other code.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

public class OfflineMsgPacket extends MraPacket {
    
    private long msg;
    private long firstId;
    private long secondId;
    private String message;
    
    public OfflineMsgPacket(long msg) {
        this.msg=msg;
    }
    
    public OfflineMsgPacket(byte[] data, long msg) {
        this.msg=msg;
        
        int pos=0;
        firstId=IoUtils.parseInt(data, pos, false);
        pos+=4;
        secondId=IoUtils.parseInt(data, pos, false);
        pos+=4;

        // For any other code message stays null.
        if (msg==MRIM_CS_OFFLINE_MESSAGE_ACK) {
            message=MraUtils.parseCp1251Lps(data, pos);
        }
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

    protected byte[] assembleData() {
        byte[] data;
        
        if (msg==MRIM_CS_DELETE_OFFLINE_MESSAGE) {
            // Only the two 4-byte ids.
            data=new byte[8];
            
            IoUtils.assembleInt(data, 0, firstId, false);
            IoUtils.assembleInt(data, 4, secondId, false);
        } else {
            // 8 bytes of ids, a 4-byte length prefix and one byte per character; message must be
            // non-null on this path.
            data=new byte[12+message.length()];
            
            IoUtils.assembleInt(data, 0, firstId, false);
            IoUtils.assembleInt(data, 4, secondId, false);
            MraUtils.assembleCp1251Lps(data, 8, message);
        }
        
        return data;
    }
    
    public void setFirstId(long firstId) {
        this.firstId = firstId;
    }
    
    public long getFirstId() {
        return firstId;
    }
    
    public void setSecondId(long secondId) {
        this.secondId = secondId;
    }
    
    public long getSecondId() {
        return secondId;
    }

}
