/*
 * Edits the contact list of an online session: it adds, renames, moves and removes contacts, and
 * adds, renames and removes groups. Each edit method first requires sessionState to be 3,
 * otherwise it throws with the key error_not_online. It then builds the entity or looks it up, and
 * hands it to the subclass through writeContact or writeGroup, together with the caller's
 * backUpAction. An IOException from those writes is rethrown as an ImException keyed to the
 * operation. Adds and removes run between beginClTransaction and endClTransaction, while renames
 * and moves do not. All edit methods are synchronized on the account, and the groups list is also
 * locked on its own.
 */
package ru.ralnerel.im.impl;

import java.io.IOException;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.AccountLogger;

public abstract class EntityAccount<Contact extends ContactEntity<Group>, Message extends AbstractMessage<Contact>,
		Group extends GroupEntity> extends SocketAccount<Contact, Message, Group> {
	
	/**
	 * Passed as the operation argument of writeContact, so the subclass knows which contact change
	 * to send.
	 */
	protected final static int ACTION_ADD 		= 1;
	protected final static int ACTION_REMOVE	= 2;
	protected final static int ACTION_MOVE 		= 3;
	protected final static int ACTION_UPDATE	= 4;
	
	public static final String KEY_DEFAULT_GROUP = "default_group";
	
	public EntityAccount(Class<Contact> contactClass, 
			Class<Message> messageClass,
			Class<Group> groupClass, 
			PropertyProvider propertyProvider,
			StringProvider stringProvider,
			AccountLogger logger) {
		
		super(contactClass, messageClass, groupClass, propertyProvider, stringProvider, logger);
	}
	
	/**
	 * Creates the contact with its uid as both arguments and a new subclass-generated id, then
	 * writes it into the group found by name.
	 */
	protected final synchronized void addContact(String contactUid, String groupName, int backUpAction) throws ImException {
		// session state 3: online
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		
		Contact contactEntity = createContact(contactUid, contactUid);
		contactEntity.setContactId(generateContactId());
		contactEntity.setWaitingForAuth(true);
		
		beginClTransaction();
		try {
			Group group = getGroupByName(groupName, false);
			writeContact(contactEntity, group, backUpAction, ACTION_ADD);
		} catch (IOException e) {
			throw new ImException(e, stringProvider, "error_on_add_contact");
		}
		endClTransaction();
	}
	
	/**
	 * Renames the contact in place, then rewrites it into its current group; an unknown uid throws
	 * error_on_update_contact before anything is written.
	 */
	protected final synchronized void updateContact(String contactUid, String screenName, int backUpAction) throws ImException {
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		
		try {
			Contact contactEntity = getContactByUid(contactUid);
			if (contactEntity == null) {
				throw new ImException(stringProvider, "error_on_update_contact");
			}
			contactEntity.setScreenName(screenName);
			writeContact(contactEntity, contactEntity.getGroup(), backUpAction, ACTION_UPDATE);
		} catch (IOException e) {
			throw new ImException(e, stringProvider, "error_on_update_contact");
		}
	}
	
	/**
	 * A contact for which isInList is false is only passed to onRemoveContact and nothing is
	 * written; otherwise a remove is written inside a transaction.
	 */
	protected final synchronized void removeContact(String contactUid, int backUpAction) throws ImException {
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		
		Contact contactEntity = getContactByUid(contactUid);
		
		if (contactEntity == null) {
			throw new ImException(stringProvider, "error_on_remove_contact");
		}
		
		if (!contactEntity.isInList()) {
			onRemoveContact(contactUid);
		} else {
		
			beginClTransaction();
			try {
				writeContact(contactEntity, contactEntity.getGroup(), backUpAction, ACTION_REMOVE);
			} catch (IOException e) {
				throw new ImException(e, stringProvider, "error_on_remove_contact");
			}
			endClTransaction();
		}
	}
	
	/**
	 * A duplicate name is rejected before any id is generated, so a failed add consumes no group
	 * id.
	 */
	protected final synchronized void addGroup(String groupName, int backUpAction) throws ImException {
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		if (getGroupByName(groupName, false) != null) {
			throw new ImException(stringProvider, "error_on_add_group");
		}
		
		Group groupEntity = createGroup(groupName);
		groupEntity.setGroupId(generateGroupId());
		// Kept before it is written, so a contact written next can go into it and the server's
		// answer, which may come at once, finds it by its id.
		synchronized (groups) {
			groups.add(groupEntity);
		}
		// Listeners are told of the group before the write, so they see it even if writeGroup then
		// fails.
		onAddGroup(groupEntity);
		
		beginClTransaction();
		try {
			writeGroup(groupEntity, backUpAction, false);
		} catch (IOException e) {
			throw new ImException(e, stringProvider, "error_on_add_group");
		}
		endClTransaction();
	}
	
	/**
	 * The name is changed on the stored entity before writing, so the new name is kept locally
	 * even when the write throws.
	 */
	protected final synchronized void updateGroup(String groupName, String newGroupName, int backUpAction) throws ImException {
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		
		try {
			Group groupEntity = getGroupByName(groupName, false);
			if (groupEntity == null) {
				throw new ImException(stringProvider, "error_on_update_group");
			}
			groupEntity.setName(newGroupName);
			writeGroup(groupEntity, backUpAction, false);
		} catch (IOException e) {
			throw new ImException(e, stringProvider, "error_on_update_group");
		}
	}
	
	/**
	 * Refuses while any contact is found under the group's name; only an empty group reaches
	 * writeGroup with remove set to true.
	 */
	protected final synchronized void removeGroup(String groupName, int backUpAction) throws ImException {
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		
		Group groupEntity = getGroupByName(groupName, false);
		if (!getContactsByGroup(groupName).isEmpty()) {
			throw new ImException(stringProvider, "error_on_remove_group");
		}
		
		beginClTransaction();
		try {
			writeGroup(groupEntity, backUpAction, true);
		} catch (IOException e) {
			throw new ImException(e, stringProvider, "error_on_remove_group");
		}
		endClTransaction();
	}
	
	/**
	 * Failures here use the update-contact error key, and no transaction brackets the write.
	 */
	protected final synchronized void moveToGroup(String contactUid, String groupName, int backUpAction) throws ImException {
		if (sessionState != 3) {
			throw new ImException(stringProvider, "error_not_online");
		}
		
		try {
			Contact contactEntity = getContactByUid(contactUid);
			Group groupEntity = getGroupByName(groupName, false);
			writeContact(contactEntity, groupEntity, backUpAction, ACTION_MOVE);
		} catch (IOException e) {
			throw new ImException(e, stringProvider, "error_on_update_contact");
		}
	}
	
	/**
	 * Scans the groups under their lock and returns the first whose id matches, skipping groups
	 * without an id; returns null when none matches.
	 */
	protected final Group getGroupById(long groupId) {
		synchronized (groups) {
			for (Group g : groups) {
				if (g.getGroupId() != null && g.getGroupId().longValue() == groupId) {
					return g;
				}
			}
		}
		return null;
	}
	
	/**
	 * Called once per added contact, before the entity is written, so the write already carries
	 * the id.
	 */
	protected abstract Long generateContactId();
	
	protected abstract Long generateGroupId();
	
	protected abstract void writeContact(Contact contact, Group group, int backUpAction, int operation) throws IOException;
	
	/**
	 * remove is true only when called from removeGroup; adds and renames pass false.
	 */
	protected abstract void writeGroup(Group group, int backUpAction, boolean remove) throws IOException;
	
	/**
	 * Empty here; a subclass can override this pair to group several writes into one exchange.
	 */
	protected void beginClTransaction() throws ImException {
	}
	
	protected void endClTransaction() throws ImException {
	}
}
