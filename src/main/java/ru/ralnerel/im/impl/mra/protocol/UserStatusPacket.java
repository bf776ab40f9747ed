/*
 * Decodes a received contact status change in a fixed order: a status int, a CP1251 special-status
 * URI, a Unicode title and a Unicode description, then the contact's CP1251 email. The packet is
 * receive-only: assembleData throws.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

/**
 * Изменение статуса друга
 *
 */
public class UserStatusPacket extends MraPacket {
    
    private long status;
    private String specStatusUri;
    private String xStatusTitle;
    private String xStatusDesc;
    private String email;

    public UserStatusPacket(byte[] data) {
        int pos=0;
        status=IoUtils.parseInt(data, pos, false);
        pos+=4;
        specStatusUri=MraUtils.parseCp1251Lps(data, pos);
        // Offsets grow by 4 plus one byte per CP1251 character, or by 4 plus two bytes per Unicode
        // character; a 3-character title takes 10 bytes.
        pos+=4+specStatusUri.length();
        xStatusTitle=MraUtils.parseUnicodeLps(data, pos);
        pos+=4+xStatusTitle.length()*2;
        xStatusDesc=MraUtils.parseUnicodeLps(data, pos);
        pos+=4+xStatusDesc.length()*2;
        email=MraUtils.parseCp1251Lps(data, pos);
        // Any bytes after the email are not read.
        pos+=4+email.length();
    }

    protected long getMsg() {
        return MRIM_CS_USER_STATUS;
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }
    
    public void setStatus(long status) {
        this.status = status;
    }

    public long getStatus() {
        return status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setxStatusTitle(String xStatusTitle) {
        this.xStatusTitle = xStatusTitle;
    }

    public String getxStatusTitle() {
        return xStatusTitle;
    }

    public void setxStatusDesc(String xStatusDesc) {
        this.xStatusDesc = xStatusDesc;
    }

    public String getxStatusDesc() {
        return xStatusDesc;
    }

    public void setSpecStatusUri(String specStatusUri) {
        this.specStatusUri = specStatusUri;
    }

    public String getSpecStatusUri() {
        return specStatusUri;
    }

}
