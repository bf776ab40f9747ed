/*
 * Builds an outgoing MRIM_CS_WP_REQUEST body from login and domain, each preceded by an int: 0
 * before login and 1 before domain. Both strings must be set before serializing.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

public class WpRequestPacket extends MraPacket {

    private String login;
    private String domain;
    
    @Override
    protected long getMsg() {
        return MRIM_CS_WP_REQUEST;
    }

    @Override
    protected byte[] assembleData() {
        // Two ints, two length prefixes and one byte per CP1251 character; login "abc" with domain
        // "d.ru" gives 8+4+4+3+4 = 23 bytes.
        byte[] data=new byte[8+4+4+login.length()+domain.length()];
        
        int pos=0;
        pos+=IoUtils.assembleInt(data, pos, 0L, false);
        pos+=MraUtils.assembleCp1251Lps(data, pos, login);
        pos+=IoUtils.assembleInt(data, pos, 1L, false);
        pos+=MraUtils.assembleCp1251Lps(data, pos, domain);
        
        return data;
    }
    
    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

}
