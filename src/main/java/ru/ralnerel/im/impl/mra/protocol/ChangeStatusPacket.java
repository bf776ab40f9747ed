/*
 * Builds an outgoing body from the status word, a CP1251 URI string, a UTF-16LE title and
 * description, and a fixed trailing word 1023. Every string field must be set before assembly,
 * since their lengths size the buffer.
 */
package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

public class ChangeStatusPacket extends MraPacket {
    private long status;
    private String specStatusUri;
    private String xStatusTitle;
    private String xStatusDesc;

    protected long getMsg() {
        return MRIM_CS_CHANGE_STATUS;
    }

    protected byte[] assembleData() {
        // The size counts one byte per char for the CP1251 string, two per char for each UTF-16LE
        // string, plus five 4-byte words; with URI "abc", title "Hi" and an empty description it
        // is 4+4+3+4+4+4+0+4 = 27 bytes.
        byte data[] = new byte[4 + 4 + specStatusUri.length() + 4 + xStatusTitle.length() * 2 + 4 + xStatusDesc.length() * 2 + 4];
        int p = 0;
        p += IoUtils.assembleInt(data, p, status, false);
        p += MraUtils.assembleCp1251Lps(data, p, specStatusUri);
        p += MraUtils.assembleUnicodeLps(data, p, xStatusTitle);
        p += MraUtils.assembleUnicodeLps(data, p, xStatusDesc);
        p += IoUtils.assembleInt(data, p, 1023L, false);

        return data;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(long status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public long getStatus() {
        return status;
    }

    /**
     * @param specStatusUri the specStatusUri to set
     */
    public void setSpecStatusUri(String specStatusUri) {
        this.specStatusUri = specStatusUri;
    }

    /**
     * @return the specStatusUri
     */
    public String getSpecStatusUri() {
        return specStatusUri;
    }

    /**
     * @param xStatusTitle the xStatusTitle to set
     */
    public void setxStatusTitle(String xStatusTitle) {
        this.xStatusTitle = xStatusTitle;
    }

    /**
     * @return the xStatusTitle
     */
    public String getxStatusTitle() {
        return xStatusTitle;
    }

    /**
     * @param xStatusDesc the xStatusDesc to set
     */
    public void setxStatusDesc(String xStatusDesc) {
        this.xStatusDesc = xStatusDesc;
    }

    /**
     * @return the xStatusDesc
     */
    public String getxStatusDesc() {
        return xStatusDesc;
    }
}
