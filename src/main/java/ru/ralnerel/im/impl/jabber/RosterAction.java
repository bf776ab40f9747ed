/*
 * Plain holder for one roster change: the contact's jid, its name and group, and whether the
 * change adds, updates or removes the contact. No field is checked or required here, so the code
 * that builds the action decides which fields to fill for each type.
 */
package ru.ralnerel.im.impl.jabber;

/**
 * A roster change sent to the server and kept until its result arrives (JabberAccount.readResult).
 */
public class RosterAction {
    public enum Type { ADD, UPDATE, REMOVE }

    private String jid;
    private String name;
    private JabberGroup group;
    private Type type;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JabberGroup getGroup() {
        return group;
    }

    public void setGroup(JabberGroup group) {
        this.group = group;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
