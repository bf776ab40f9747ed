package ru.ralnerel.im.impl.mra.protocol;

import biz.source_code.base64Coder.Base64Coder;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

/**
 * Builds a contact-list change, with msg selecting the layout. 4123L puts contactId first, 4121L
 * appends a Base64 authorization block and actions, and the CONTACT_FLAG_GROUP bit selects the
 * group record instead of the contact record.
 */
public class ClActionPacket extends MraPacket {
    public static final int CONTACT_FLAG_AUTHORIZED = 0x0040;
    public static final int CONTACT_FLAG_REMOVED = 0x0001;
    public static final int CONTACT_FLAG_GROUP = 0x0002;
    public static final int CONTACT_FLAG_UNICODE_NAME = 0x0200;

    private long msg;
    private long flags;
    private long groupId;
    private String email;
    private String name;
    private long contactId;
    private String phones;
    private String authSenderNick;
    private String authRequestText;
    private long actions;

    /**
     * Stored only; assembleData never reads it.
     */
    private boolean changingGroups;

    protected byte[] assembleData() {
        int p = 0;
        byte data[];
        // Group record: optional contactId, flags, two zero ints, the name, then four zero ints.
        if((flags & CONTACT_FLAG_GROUP) == CONTACT_FLAG_GROUP) {
        	// The name's byte length depends on CONTACT_FLAG_UNICODE_NAME. "Work" takes 8 bytes as
        	// UTF-16LE and 4 as CP1251.
        	int nameLenB = name.length();
            if((flags & CONTACT_FLAG_UNICODE_NAME) == CONTACT_FLAG_UNICODE_NAME) {
            	nameLenB = nameLenB * 2;
            }

            // Example: "Work" as UTF-16LE with msg 4123L gives 4 + 16 + 8 + 16 = 44 bytes.
            data = new byte[(msg == MRIM_CS_MODIFY_CONTACT ? 4 : 0) + 4 + 4 + 4 + 4 + nameLenB + 4 * 4];
            if(msg == MRIM_CS_MODIFY_CONTACT) {
                p += IoUtils.assembleInt(data, p, contactId, false);
            }
            p += IoUtils.assembleInt(data, p, flags, false);
            p += IoUtils.assembleInt(data, p, 0, false);
            p += IoUtils.assembleInt(data, p, 0, false);
            if((flags & CONTACT_FLAG_UNICODE_NAME) == CONTACT_FLAG_UNICODE_NAME) {
            	p += MraUtils.assembleUnicodeLps(data, p, name);
            } else {
            	p += MraUtils.assembleCp1251Lps(data, p, name);
            }
            // trailing zero fields of the group record
            for(int i = 0; i < 4; ++i) {
            	p += IoUtils.assembleInt(data, p, 0, false);
        	}
        } else {
        	String base64 = null;
            // For 4121L the authorization block is built first in its own buffer: an int, then the
            // sender nick and request text as UTF-16LE. It is then Base64-encoded, and the encoded
            // length feeds the outer size, so authSenderNick and authRequestText must be non-null.
            if(msg == MRIM_CS_ADD_CONTACT) {
                byte[] base64raw = new byte[4 + 4 + authSenderNick.length() * 2 + 4 + authRequestText.length() * 2];
                p = 0;
                p += IoUtils.assembleInt(base64raw, p, 0x02, false);
                p += MraUtils.assembleUnicodeLps(base64raw, p, authSenderNick);
                p += MraUtils.assembleUnicodeLps(base64raw, p, authRequestText);
                base64 = new String(Base64Coder.encode(base64raw));
            }

            // email, phones and the Base64 text count one byte per char, and name counts two with
            // CONTACT_FLAG_UNICODE_NAME, else one. email, name and phones must be non-null.
            int nameLenB = name.length() * ((flags & CONTACT_FLAG_UNICODE_NAME) == CONTACT_FLAG_UNICODE_NAME ? 2 : 1);
            data = new byte[(msg == MRIM_CS_MODIFY_CONTACT ? 4 : 0) + 4 + 4 + 4 + email.length() + 4 + nameLenB + 4 + phones.length() + (msg == MRIM_CS_ADD_CONTACT ? base64.length() + 4 : 0) + (msg == MRIM_CS_ADD_CONTACT ? 4 : 0)];
            // Reset because p was already used while writing the authorization block.
            p = 0;
            if(msg == MRIM_CS_MODIFY_CONTACT) {
                p += IoUtils.assembleInt(data, p, contactId, false);
            }
            p += IoUtils.assembleInt(data, p, flags, false);
            p += IoUtils.assembleInt(data, p, groupId, false);
            p += MraUtils.assembleCp1251Lps(data, p, email);
            if((flags & CONTACT_FLAG_UNICODE_NAME) == CONTACT_FLAG_UNICODE_NAME) {
            	p += MraUtils.assembleUnicodeLps(data, p, name);
            } else {
            	p += MraUtils.assembleCp1251Lps(data, p, name);
            }
            p += MraUtils.assembleCp1251Lps(data, p, phones);
            // The Base64 text and actions follow phones only for 4121L, matching the extra terms
            // in the size above.
            if(msg == MRIM_CS_ADD_CONTACT) {
                p += MraUtils.assembleCp1251Lps(data, p, base64);
                p += IoUtils.assembleInt(data, p, actions, false);
            }
		}
        return data;
    }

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
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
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
     * @param authSenderNick the authSenderNick to set
     */
    public void setAuthSenderNick(String authSenderNick) {
        this.authSenderNick = authSenderNick;
    }

    /**
     * @return the authSenderNick
     */
    public String getAuthSenderNick() {
        return authSenderNick;
    }

    /**
     * @param authRequestText the authRequestText to set
     */
    public void setAuthRequestText(String authRequestText) {
        this.authRequestText = authRequestText;
    }

    /**
     * @return the authRequestText
     */
    public String getAuthRequestText() {
        return authRequestText;
    }

    /**
     * @param actions the actions to set
     */
    public void setActions(long actions) {
        this.actions = actions;
    }

    /**
     * @return the actions
     */
    public long getActions() {
        return actions;
    }

    /**
     * @param msg the msg to set
     */
    public void setMsg(long msg) {
        this.msg = msg;
    }

    public long getMsg() {
        return msg;
    }

    /**
     * @param contactId the contactId to set
     */
    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * @return the contactId
     */
    public long getContactId() {
        return contactId;
    }

    /**
     * @param changingGroups the changingGroups to set
     */
    public void setChangingGroups(boolean changingGroups) {
        this.changingGroups = changingGroups;
    }

    /**
     * @return the changingGroups
     */
    public boolean isChangingGroups() {
        return changingGroups;
    }
}
