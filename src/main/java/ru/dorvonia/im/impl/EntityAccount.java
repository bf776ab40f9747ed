/*
 * Turns contact-list and group edits on a socket-based account into calls to the abstract
 * writeContact and writeGroup, which subclasses implement. Every editing method is synchronized on
 * the account and first requires sessionState to equal 3. Each one wraps an IOException from a
 * write in an ImException with its own string key. Additions and removals are bracketed by
 * beginClTransaction and endClTransaction, while updates and moves are sent without them. New
 * contact and group ids come from the subclass through generateContactId and generateGroupId.
 */
package ru.dorvonia.im.impl;

import java.io.IOException;

import ru.dorvonia.im.ImException;
import ru.dorvonia.im.PropertyProvider;
import ru.dorvonia.im.StringProvider;
import ru.dorvonia.im.model.AbstractMessage;
import ru.dorvonia.im.services.AccountLogger;

public abstract class EntityAccount<Contact extends ContactEntity<Group>, Message extends AbstractMessage<Contact>, Group extends GroupEntity>
	extends SocketAccount<Contact, Message, Group> {
    public static final String KEY_DEFAULT_GROUP = "default_group";

    /**
     * Action codes passed as the last argument of writeContact, so one implementation can tell an
     * add, remove, move or update apart.
     */
    protected static final int ACTION_ADD = 1;
    protected static final int ACTION_REMOVE = 2;
    protected static final int ACTION_MOVE = 3;
    protected static final int ACTION_UPDATE = 4;

    public EntityAccount(Class<Contact> contactClass, Class<Message> messageClass, Class<Group> groupClass, PropertyProvider propertyProvider,
	                   StringProvider stringProvider, AccountLogger logger) {
        super(contactClass, messageClass, groupClass, propertyProvider, stringProvider, logger);
    }

    /**
     * The contact is built locally with the uid as both arguments of createContact, given a fresh
     * id and marked as waiting for authorization before it is written; command is handed to
     * writeContact unchanged.
     */
    protected final synchronized void addContact(String uid, String groupName, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");

        Contact contact = createContact(uid, uid);
        contact.setContactId(generateContactId());
        contact.setWaitingForAuth(true);

        beginClTransaction();
        try {
            Group group = getGroupByName(groupName, false);
            writeContact(contact, group, command, ACTION_ADD);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_add_contact");
        }
        endClTransaction();
    }

    protected final synchronized void updateContact(String uid, String nick, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");
        try {
            Contact contact = getContactByUid(uid);
            // The screen name is changed on the local contact before the write, and the contact is
            // sent in its current group.
            contact.setScreenName(nick);
            writeContact(contact, contact.getGroup(), command, ACTION_UPDATE);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_update_contact");
        }
    }

    protected final synchronized void removeContact(String uid, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");

        Contact contact = getContactByUid(uid);
        // A contact not in the server list is dropped locally through onRemoveContact, with no
        // write and no transaction.
        if (!contact.isInList()) {
            onRemoveContact(uid);
            return;
        }
        beginClTransaction();
        try {
            writeContact(contact, contact.getGroup(), command, ACTION_REMOVE);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_remove_contact");
        }
        endClTransaction();
    }

    protected final synchronized void addGroup(String groupName, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");

        // A group with the same name makes the call fail with error_on_add_group before any id is
        // generated or anything is written.
        Group g = getGroupByName(groupName, false);
        if (g != null)
            throw new ImException(stringProvider, "error_on_add_group");

        g = createGroup(groupName);
        g.setGroupId(generateGroupId());

        beginClTransaction();
        try {
            // The false flag tells writeGroup this is not a removal; updateGroup passes the same
            // flag for a rename.
            writeGroup(g, command, false);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_add_group");
        }
        endClTransaction();
    }

    protected final synchronized void updateGroup(String oldName, String newName, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");
        try {
            Group g = getGroupByName(oldName, false);
            g.setName(newName);
            writeGroup(g, command, false);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_update_group");
        }
    }

    protected final synchronized void removeGroup(String groupName, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");

        Group g = getGroupByName(groupName, false);
        // Only an empty group can be removed; a group that still holds contacts is refused with
        // the same key as a failed write.
        if (!getContactsByGroup(groupName).isEmpty())
            throw new ImException(stringProvider, "error_on_remove_group");

        beginClTransaction();
        try {
            writeGroup(g, command, true);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_remove_group");
        }
        endClTransaction();
    }

    protected final synchronized void moveToGroup(String uid, String newGroupName, int command) throws ImException {
        if (sessionState != 3)
            throw new ImException(stringProvider, "error_not_online");

        try {
            Contact contact = getContactByUid(uid);
            Group g = getGroupByName(newGroupName, false);
            // The target group, not the contact's current one, is passed to writeContact together
            // with ACTION_MOVE.
            writeContact(contact, g, command, ACTION_MOVE);
        } catch (IOException e) {
            throw new ImException(e, stringProvider, "error_on_update_contact");
        }
    }

    /**
     * Scans the shared groups list under its own lock, skipping groups with no id yet; the Long id
     * is unboxed for a value comparison, and null is returned when nothing matches.
     */
    protected final Group getGroupById(long id) {
        synchronized (groups) {
            for (Group g : groups) {
                if (g.getGroupId() != null && g.getGroupId() == id)
                    return g;
            }
        }
        return null;
    }

    protected abstract void writeContact(Contact contact, Group group, int command, int action) throws IOException;

    protected abstract void writeGroup(Group group, int command, boolean isRemove) throws IOException;

    protected abstract Long generateGroupId();

    protected abstract Long generateContactId();

    /**
     * Empty by default; a subclass that overrides them is called before the write and, only when
     * the write returns normally, after it.
     */
    protected void beginClTransaction() throws ImException {
    }

    protected void endClTransaction() throws ImException {
    }

}
