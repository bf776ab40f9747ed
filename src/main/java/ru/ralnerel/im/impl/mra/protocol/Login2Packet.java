package ru.ralnerel.im.impl.mra.protocol;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

/**
 * Login request that is only assembled; there is no parsing constructor.
 */
public class Login2Packet extends MraPacket {
    private String login;
    private String password;
    private long status;
    private String specStatusUri;
    private String xStatusTitle;
    private String xStatusDesc;
    private String userAgent;
    private String lang;
    private String userAgentDesc;

    protected long getMsg() {
        return MRIM_CS_LOGIN2;
    }

    /**
     * Every string has a 4-byte prefix. CP1251 strings count one byte per char, and the two
     * xStatus strings count two. Status and the constant add one int each. Example: login "a@b",
     * password "pw" and all other strings empty give 45 bytes. All nine strings must be non-null.
     */
    protected byte[] assembleData() {
        byte data[] = new byte[login.length() + 4 + 4 + password.length() + 4 + 4 + specStatusUri.length() +
                4 + xStatusTitle.length() * 2 + 4 + xStatusDesc.length() * 2 + 4 +
                4 + userAgent.length() + 4 + lang.length() + 4 + userAgentDesc.length()];
        int p = 0;
        p += MraUtils.assembleCp1251Lps(data, p, login);
        p += MraUtils.assembleCp1251Lps(data, p, password);

        // Status sits between the password and the status URI, and the size above assumes this
        // order.
        p += IoUtils.assembleInt(data, p, status, false);

        p += MraUtils.assembleCp1251Lps(data, p, specStatusUri);
        p += MraUtils.assembleUnicodeLps(data, p, xStatusTitle);
        p += MraUtils.assembleUnicodeLps(data, p, xStatusDesc);

        // The same constant that ChangeStatusPacket writes after the descriptions; it precedes the
        // user agent here.
        p += IoUtils.assembleInt(data, p, 1023L, false);
        p += MraUtils.assembleCp1251Lps(data, p, userAgent);
        p += MraUtils.assembleCp1251Lps(data, p, lang);
        p += MraUtils.assembleCp1251Lps(data, p, userAgentDesc);

        return data;
    }

    /**
     * @param login the login to set
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @return the login
     */
    public String getLogin() {
        return login;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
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
     * @param userAgent the userAgent to set
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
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
     * @param lang the lang to set
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * @return the lang
     */
    public String getLang() {
        return lang;
    }

    /**
     * @param userAgentDesc the userAgentDesc to set
     */
    public void setUserAgentDesc(String userAgentDesc) {
        this.userAgentDesc = userAgentDesc;
    }

    /**
     * @return the userAgentDesc
     */
    public String getUserAgentDesc() {
        return userAgentDesc;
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
