/*
 * Parses a received user-info body as a run of pairs, each a CP1251 key followed by a Unicode
 * value. It keeps only the value whose key matches MRIM_NICKNAME, ignoring case. The packet cannot
 * be serialized.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;

/**
 * Информация о пользователе (ник)
 *
 */
public class UserInfoPacket extends MraPacket {
    
    private static final String MRIM_NICKNAME = "MRIM.NICKNAME";
    private String nick;
    
    public UserInfoPacket(byte[] data) {
        int pos=0;
        // Loops until the offset reaches the end of the array. Empty data leaves nick null, and a
        // repeated nickname key keeps the last value.
        while (pos<data.length) {
            String key=MraUtils.parseCp1251Lps(data, pos);
            pos+=4+key.length();
            String val=MraUtils.parseUnicodeLps(data, pos);
            pos+=4+val.length()*2;

            if (MRIM_NICKNAME.equalsIgnoreCase(key)) {
                nick = val;
            }
        }
    }
    
    @Override
    protected long getMsg() {
        return MRIM_CS_USER_INFO;
    }

    @Override
    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }
    
    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getNick() {
        return nick;
    }

}
