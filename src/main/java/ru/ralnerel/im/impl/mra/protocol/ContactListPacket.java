/*
 * Decodes a received contact list into group and contact records. After the status word, an OK
 * status is followed by a group count, two CP1251 mask strings, then groupsNumber groups and then
 * contacts until the data ends. Each record's known fields are read in fixed order, and
 * fastforward uses the matching mask to skip any fields past them. With any other status, groups
 * and contacts stay null.
 */
package ru.ralnerel.im.impl.mra.protocol;

import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

public class ContactListPacket extends MraPacket {
    public static final long GET_CONTACTS_OK = 0;

    private long status;
    private List<GroupData> groups;
    private List<ContactData> contacts;

    protected long getMsg() {
        return MRIM_CS_CONTACT_LIST2;
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }

    public ContactListPacket(byte[] data) {
        int p = 0;
        status = IoUtils.parseInt(data, p, false);
        p += 4;

        if(status == GET_CONTACTS_OK) {
            int groupsNumber = (int) IoUtils.parseInt(data, p, false);
            p += 4;
            // Each mask character describes one field of every record: 'u' a 4-byte word, 's' or
            // 'z' a length-prefixed string.
            String groupMask = MraUtils.parseCp1251Lps(data, p);
            p += groupMask.length() + 4;
            String contactsMask = MraUtils.parseCp1251Lps(data, p);
            p += contactsMask.length() + 4;

            groups = new ArrayList<GroupData>();
            for(int i = 0; i < groupsNumber; ++i) {
                GroupData gd = new GroupData();

                gd.setFlags(IoUtils.parseInt(data, p, false));
                p += 4;
                String name = MraUtils.parseUnicodeLps(data, p);
                gd.setName(name);
                p += name.length() * 2 + 4;

                // skip unknown
                p = fastforward(groupMask, 2, data, p);

                groups.add(gd);
            }

            contacts = new ArrayList<ContactData>();
            // Contacts have no count; parsing stops once p reaches the array end.
            while(p < data.length) {
                ContactData cd = new ContactData();

                cd.setFlags(IoUtils.parseInt(data, p, false));
                p += 4;
                cd.setGroupId(IoUtils.parseInt(data, p, false));
                p += 4;
                String email = MraUtils.parseCp1251Lps(data, p);
                cd.setEmail(email);
                p += email.length() + 4;
                String nick = MraUtils.parseUnicodeLps(data, p);
                cd.setNick(nick);
                p += nick.length() * 2 + 4;
                cd.setSrvFlags(IoUtils.parseInt(data, p, false));
                p += 4;
                cd.setStatus(IoUtils.parseInt(data, p, false));
                p += 4;
                String phones = MraUtils.parseCp1251Lps(data, p);
                cd.setPhones(phones);
                p += phones.length() + 4;
                String specStatusUri = MraUtils.parseCp1251Lps(data, p);
                cd.setSpecStatusUri(specStatusUri);
                p += specStatusUri.length() + 4;
                String xStatusTitle = MraUtils.parseUnicodeLps(data, p);
                cd.setxStatusTitle(xStatusTitle);
                p += xStatusTitle.length() * 2 + 4;
                String xStatusDesc = MraUtils.parseUnicodeLps(data, p);
                cd.setxStatusDesc(xStatusDesc);
                p += xStatusDesc.length() * 2 + 4;
                // A 4-byte word between the description and the user agent is skipped unread.
                p += 4;
                String userAgent = MraUtils.parseCp1251Lps(data, p);
                cd.setUserAgent(userAgent);
                p += userAgent.length() + 4;

                // skip unknown
                p = fastforward(contactsMask, 12, data, p);

                contacts.add(cd);
            }
        }
    }

    /**
     * Walks the mask from offset, moving p past each field without decoding it, and returns the
     * new position. A string length that is negative or runs past the array throws, as does an
     * unknown mask character; a mask no longer than offset leaves p unchanged.
     */
    private static int fastforward(String mask, int offset, byte[] data, int p) {
        for(int i = offset; i < mask.length(); ++i) {
            switch(mask.charAt(i)) {
                case 'u': p += 4; break;
                case 'z':
                case 's': {
                    long len = IoUtils.parseInt(data, p, false);
                    if(len < 0 || len > (long) data.length - p - 4) {
                        throw new RuntimeException("Invalid length: " + len);
                    }
                    p += (int) len + 4;
                    break;
                }
                default: throw new RuntimeException("Unknown type: " + mask.charAt(i));
            }
        }
        return p;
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
     * @param contacts the contacts to set
     */
    public void setContacts(List<ContactData> contacts) {
        this.contacts = contacts;
    }

    /**
     * @return the contacts
     */
    public List<ContactData> getContacts() {
        return contacts;
    }

    /**
     * @param groups the groups to set
     */
    public void setGroups(List<GroupData> groups) {
        this.groups = groups;
    }

    /**
     * @return the groups
     */
    public List<GroupData> getGroups() {
        return groups;
    }
}
