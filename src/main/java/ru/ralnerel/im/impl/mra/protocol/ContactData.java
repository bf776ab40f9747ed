package ru.ralnerel.im.impl.mra.protocol;

/**
 * Plain holder for one contact entry that ContactListPacket fills in wire order. Every field stays
 * 0 or null until it is set.
 */
public class ContactData {
    /**
     * Single-bit mask, so test it with a bitwise and rather than with equality.
     */
    public static final long CONTACT_INTFLAG_NOT_AUTHORIZED = 0x0001;

    /**
     * flags and groupId are the first two ints of a contact record.
     */
    private long flags;
    private long groupId;
    private String email;
    /**
     * nick, xStatusTitle and xStatusDesc are decoded as UTF-16LE, and the other strings as CP1251.
     */
    private String nick;
    /**
     * srvFlags and status are the two ints read right after the nick.
     */
    private long srvFlags;
    private long status;
    /**
     * Kept as one string, exactly as received.
     */
    private String phones;
    private String specStatusUri;
    private String xStatusTitle;
    private String xStatusDesc;
    /**
     * The last field read explicitly; anything after it in the record is skipped by mask.
     */
    private String userAgent;

    /**
     * @param flags the flags to set
     */
    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * @return the flags
     */
    public long getFlags() {
        return flags;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the groupId
     */
    public long getGroupId() {
        return groupId;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param nick the nick to set
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * @return the nick
     */
    public String getNick() {
        return nick;
    }

    /**
     * @param srvFlags the srvFlags to set
     */
    public void setSrvFlags(long srvFlags) {
        this.srvFlags = srvFlags;
    }

    /**
     * @return the srvFlags
     */
    public long getSrvFlags() {
        return srvFlags;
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
     * @param phones the phones to set
     */
    public void setPhones(String phones) {
        this.phones = phones;
    }

    /**
     * @return the phones
     */
    public String getPhones() {
        return phones;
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
}
