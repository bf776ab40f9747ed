package ru.dorvonia.im.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.dorvonia.im.AccountConfig;
import ru.dorvonia.im.ImException;
import ru.dorvonia.im.PropertyProvider;
import ru.dorvonia.im.StringProvider;
import ru.dorvonia.im.model.AbstractContact;
import ru.dorvonia.im.model.AbstractGroup;
import ru.dorvonia.im.model.AbstractMessage;
import ru.dorvonia.im.model.AuthMessage;
import ru.dorvonia.im.model.Status;
import ru.dorvonia.im.services.Account;
import ru.dorvonia.im.services.AccountLogger;
import ru.dorvonia.im.services.AuthCallback;
import ru.dorvonia.im.services.ContactListener;
import ru.dorvonia.im.services.ErrorListener;
import ru.dorvonia.im.services.MessageListener;
import ru.dorvonia.im.services.SessionListener;
import ru.dorvonia.im.services.StatusListener;

/**
 * Simple implementation of IM, just to avoid routine programming.
 */
public abstract class AccountBase<Contact extends AbstractContact<Group>, Message extends AbstractMessage<Contact>, Group extends AbstractGroup>
		implements Account<Contact, Message, Group> {

	public static final String ERROR_UNSUPPORTED = "error_unsupported";
	public static final String ERROR_NOT_OFFLINE = "error_not_offline";
	public static final String ERROR_NOT_ONLINE = "error_not_online";
	public static final String ERROR_AUTH_FAILED = "error_auth_failed";
	public static final String ERROR_AUTH_ERROR = "error_auth_error";
	public static final String ERROR_ON_CONNECT = "error_on_connect";
	public static final String ERROR_ON_STATUS = "error_on_status";
	public static final String ERROR_IN_SESSION = "error_in_session";
	public static final String ERROR_ON_MESSAGE = "error_on_message";
	public static final String ERROR_ON_DISCONNECT = "error_on_disconnect";
	public static final String ERROR_ON_REPLY = "error_on_reply";
	public static final String ERROR_ON_REQUEST = "error_on_request";
	public static final String ERROR_ON_MOVE = "error_on_move";
	public static final String ERROR_ON_CONTACT_REMOVE = "error_on_remove_contact";
	public static final String ERROR_ON_CONTACT_ADD = "error_on_add_contact";
	public static final String ERROR_ON_CONTACT_UPDATE = "error_on_update_contact";
	public static final String ERROR_ON_GROUP_REMOVE = "error_on_remove_group";
	public static final String ERROR_ON_GROUP_ADD = "error_on_add_group";
	public static final String ERROR_ON_GROUP_UPDATE = "error_on_update_group";
	public static final String KEY_NO_GROUP = "no_group";
	public static final String KEY_LOCAL_SCREENNAME = "local_user_screenname";
	/**
	 * Each status key is this prefix followed by that status's toString().
	 */
	public static final String KEY_STATUS = "status-";
	public static final String KEY_STATUS_OFFLINE = KEY_STATUS + Status.OFFLINE.toString();
	public static final String KEY_STATUS_NA = KEY_STATUS + Status.NOT_AVAILABLE.toString();
	public static final String KEY_STATUS_INVISIBLE = KEY_STATUS + Status.INVISIBLE.toString();
	public static final String KEY_STATUS_ONLINE = KEY_STATUS + Status.ONLINE.toString();
	public static final String KEY_STATUS_AWAY = KEY_STATUS + Status.AWAY.toString();
	public static final String KEY_STATUS_DND = KEY_STATUS + Status.DO_NOT_DISTURB.toString();
	public static final String KEY_STATUS_OCCUPIED = KEY_STATUS + Status.OCCUPIED.toString();
	public static final String KEY_STATUS_F4C = KEY_STATUS + Status.FREE_FOR_CHAT.toString();
	public static final String KEY_AUTH_REQUEST = "auth_request";
	public static final String KEY_AUTH_DECLINED = "auth_declined";
	public static final String KEY_AUTH_GRANTED = "auth_granted";

	private final List<ContactListener> contactListeners = new CopyOnWriteArrayList<ContactListener>();
	private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
	private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
	protected final List<Contact> contacts = new ArrayList<Contact>();
	protected final List<Group> groups = new ArrayList<Group>();
	// Session states: 0 - offline, 1 - connecting, 3 - online, 4 - signing out
	protected int sessionState = 0;
	/**
	 * Keyed by the exact uid string, so lookup here is case-sensitive, unlike equalUids. Sign-out
	 * clears contacts but not this map, so a uid seen in an earlier session gets the same object
	 * back.
	 */
	private Map<String, Contact> contactMap = Collections.synchronizedMap(new HashMap<String, Contact>());

	private final Class<Contact> contactClass;
	private final Class<Message> messageClass;
	private final Class<Group> groupClass;
	/**
	 * Non-null only between a successful go-online call and sign-out. onChangeLocalStatus ignores
	 * every status change while it is null.
	 */
	private Thread thread;

	protected final PropertyProvider propertyProvider;
	protected final StringProvider stringProvider;
	protected final AccountLogger logger;
	protected final Contact localUser;
	protected AuthCallback authCallback;
	protected AccountConfig config;

	/**
	 * Конструктор
	 * 
	 * @param contactClass
	 * @param messageClass
	 * @param groupClass
	 * @param propertyProvider
	 * @param stringProvider
	 */
	public AccountBase(Class<Contact> contactClass, Class<Message> messageClass,
			Class<Group> groupClass, PropertyProvider propertyProvider,
			StringProvider stringProvider, AccountLogger logger) {
		super();
		this.contactClass = contactClass;
		this.messageClass = messageClass;
		this.groupClass = groupClass;
		this.propertyProvider = propertyProvider;
		this.stringProvider = stringProvider;
		this.logger = logger;

		// The local user has a null uid until setConfig. onAddContact compares against that uid,
		// so setConfig must come first.
		localUser = createContact(null, stringProvider.getString(KEY_LOCAL_SCREENNAME));
		localUser.setLocal(true);
		localUser.setStatus(Status.OFFLINE);
	}

	@Override
	public final int getAccountState() {
		return sessionState;
	}

	@Override
	public final AccountConfig getConfig() {
		return config;
	}

	@Override
	public final void setConfig(AccountConfig config) {
		this.config = config;
		// config must be non-null. The session thread's name and toString read it.
		localUser.setUid(config.getLogin());
	}

	@Override
	public final Status getStatus() {
		return localUser.getStatus();
	}

	@Override
	public final synchronized void setStatus(final Status status) throws ImException {
		// States: 0 offline, 1 connecting, 3 online, 4 signing out. Going online is only allowed
		// from state 0. Requesting OFFLINE while already at state 0 falls through to the last
		// branch and throws ERROR_NOT_ONLINE.
		if (isGoingOnline(status)) {
			if (sessionState != 0) {
				throw new ImException(stringProvider, ERROR_NOT_OFFLINE);
			}
			// State 1 is set before the thread starts, so a second go-online call fails with
			// ERROR_NOT_OFFLINE instead of starting another session.
			onChangeSessionState(1);
			thread = new Thread("Session (" + config.toString() + ")") {
				@Override
				public void run() {
					try {
						startSession(status);
					} catch (Exception e) {
						// A failure while connecting or online is reported and forces sign-out. If
						// teardown already began or ran (state 0 or 4, or a later session started),
						// it is only logged as a warning. The account lock keeps this apart from a
						// sign-out in setStatus, so teardown runs once.
						synchronized (AccountBase.this) {
							if (sessionState != 0
									&& sessionState != 4 && AccountBase.this.thread == this) {
								onDetectError("Error occured in session", e);
								onChangeLocalStatus(Status.OFFLINE);
							} else {
								warn("Error occurred in session", e);
							}
						}
					}
				}
			};
			thread.start();
		} else if (isGoingOffline(status)) {
			// A session that is still connecting (state 1) cannot be stopped here. The call throws
			// ERROR_NOT_ONLINE.
			if (sessionState != 3) {
				throw new ImException(stringProvider, ERROR_NOT_ONLINE);
			}
			try {
				stopSession();
			} catch (Exception e) {
				onDetectError("Error stopping session", e);
			} finally {
				// Runs even when stopSession throws, so local teardown always happens.
				onChangeLocalStatus(Status.OFFLINE);
			}
		} else {
			if (sessionState != 3) {
				throw new ImException(stringProvider, ERROR_NOT_ONLINE);
			}
			// Sent first. If sending throws, the local status stays as it was.
			sendStatus(status);
			onChangeLocalStatus(status);
		}
	}

	@Override
	public final String toString() {
		return config.getLogin();
	}

	@Override
	public final List<Contact> getContactList() {
		synchronized (contacts) {
			// The copy is taken under the lock, so callers can iterate without holding it.
			return new ArrayList<Contact>(contacts);
		}
	}

	@Override
	public final List<Group> getGroupList() {
		synchronized (groups) {
			return new ArrayList<Group>(groups);
		}
	}

	@Override
	public final Contact getContactByUid(String uid) {
		Contact c;
		if (uid != null) {
			synchronized (contacts) {
				// Linear scan using equalUids, case-insensitive by default. The first match wins,
				// and a null uid returns null.
				for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext();) {
					c = iterator.next();
					if (equalUids(uid, c.getUid())) {
						return c;
					}
				}
			}
		}

		return null;
	}

	@Override
	public final Group getGroupByName(String groupName, boolean forceCreate) {
		Group group = null;
		// Name matching is exact and case-sensitive, and groupName must be non-null. Creation,
		// insertion and the onGroupAdded notification all happen under the groups lock.
		synchronized (groups) {
			for (Group g : groups) {
				if (groupName.equals(g.getName())) {
					group = g;
					break;
				}
			}
			if (forceCreate && group == null) {
				group = createGroup(groupName);
				groups.add(group);
				onAddGroup(group);
			}
		}
		return group;
	}

	@Override
	public Collection<Contact> getContactsByGroup(String groupName) {
		Group group = getGroupByName(groupName, false);
		Collection<Contact> list = new ArrayList<Contact>();
		synchronized (contacts) {
			for (Contact c : contacts) {
				// An unknown group name leaves group null, so no contact matches and the result is
				// empty.
				if (c.getGroup().equals(group)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	@Override
	public final void addContactListener(ContactListener listener) {
		contactListeners.add(listener);
	}

	@Override
	public final void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	@Override
	public final void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}

	@Override
	public final void addErrorListener(ErrorListener listener) {
		errorListeners.add(listener);
	}

	@Override
	public final void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	@Override
	public final void setAuthCallback(AuthCallback authCallback) {
		this.authCallback = authCallback;
	}

	@Override
	public final void removeContactListener(ContactListener listener) {
		contactListeners.remove(listener);
	}

	@Override
	public final void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	@Override
	public final void removeMessageListener(MessageListener listener) {
		messageListeners.remove(listener);
	}

	@Override
	public final void removeErrorListener(ErrorListener listener) {
		errorListeners.remove(listener);
	}

	@Override
	public void removeSessionListener(SessionListener listener) {
		sessionListeners.remove(listener);
	}

	/**
	 * Compares two uids. Returns true if them are equal and false otherwise. Default behavior is
	 * case-insensitive comparison. Override if needed
	 * 
	 * @param uid1
	 * @param uid2
	 * @return true if given UIDs are equal
	 */
	protected boolean equalUids(String uid1, String uid2) {
		// uid1 must be non-null. A null uid2 simply compares unequal.
		return uid1.equalsIgnoreCase(uid2);
	}

	/**
	 * Processes adding of a new contact. Checks if added and does following:
	 * <ul>
	 * <li>creates and initializes contact object, adds to corresponding structures;</li>
	 * <li>extracts Group object, adds if needed;</li>
	 * <li>notifies UI about new contact to be displayed.</li>
	 * </ul>
	 * 
	 * @param uid uid of the added contact
	 * @param group group of the added contact. Supply null if group is unknown. In this case dummy
	 *            group with name "No Group" will be added
	 * @param mayAwaitAuth true if we assume that this contact is required to send an authorization
	 *            request to us first. For example if this contact is loaded from server
	 *            contact-list, pass false in this parameter
	 * @param mayNotBeInContactList true if contact may be not in contact list
	 */
	protected final Contact onAddContact(String screenName, String uid, Group group,
			boolean mayAwaitAuth, boolean mayNotBeInContactList) {
		// Requires setConfig to have set the local uid. The local user never awaits authorization.
		if (localUser.getUid().equals(uid)) {
			// For local user mayAwaitAuth is false
			mayAwaitAuth = false;
		}
		Contact contact = getContactByUid(uid);
		boolean changingGroup;

		if (contact == null) {
			// May return a cached object from contactMap. Its group and flags are overwritten
			// below.
			contact = createContact(uid, screenName);
			if (group == null) {
				// Contacts without a group go to a shared group named by the provider text for
				// KEY_NO_GROUP. It is created on first use and flagged dummy.
				group = getGroupByName(stringProvider.getString(KEY_NO_GROUP), true);
				group.setDummy(true);
			}
			contact.setGroup(group);
			contact.setWaitingForAuth(mayAwaitAuth);
			contact.setInList(!mayNotBeInContactList);
			// A list entry for the local user mirrors the local status.
			if (localUser.getUid().equals(uid)) {
				contact.setStatus(localUser.getStatus());
			}
			synchronized (contacts) {
				contacts.add(contact);
			}
			// Listeners are notified outside the contacts lock.
			for (ContactListener cl : contactListeners) {
				cl.onContactAdded(this, contact);
			}
			return contact;
		} else {
			// If mayAwaitAuth is false, notify the system that this contact
			// is not awaiting authorization.
			if (!mayAwaitAuth) {
				// An existing contact's auth flag can be cleared here but never set back to true.
				contact.setWaitingForAuth(false);
			}
			if (screenName != null) {
				contact.setScreenName(screenName);
			}
			// A null group, or one equal to the current group, keeps the group and sends no
			// remove/add events.
			changingGroup = group != null && !group.equals(contact.getGroup());
			// This may look like we remove the contact and then add it again;
			// this is done in order to move the contact to a new group.
			if (changingGroup) {
				for (ContactListener cl : contactListeners) {
					cl.onContactRemoved(this, contact);
				}
			}
			if (group != null) {
				contact.setGroup(group);
			}
			// The in-list flag is only raised here, never lowered.
			if (!mayNotBeInContactList) {
				contact.setInList(true);
			}
			if (changingGroup) {
				for (ContactListener cl : contactListeners) {
					cl.onContactAdded(this, contact);
				}
			}
			return contact;
		}
	}

	/**
	 * Process contact update. This method notifies UI about contact corresponding to supplied UID
	 * to change its screen name and/or group.
	 * 
	 * @param uid UID of contact to be updated
	 * @param screenName New screen name. Supply null if screen name should not be changed
	 * @param newGroup New group. Supply null if group should not be changed
	 */
	protected final void onUpdateContact(String screenName, String uid, Group newGroup) {
		Contact contact = getContactByUid(uid);
		// An empty screen name is treated like null and left unchanged.
		if (screenName != null && screenName.length() != 0) {
			contact.setScreenName(screenName);
		}
		if (newGroup != null) {
			contact.setGroup(newGroup);
		}
		// Listeners are notified even when neither field changed.
		for (ContactListener cl : contactListeners) {
			cl.onContactUpdated(this, contact);
		}
	}

	/**
	 * Processes removing of a contact. Checks if added and does following:
	 * <ul>
	 * <li>removes contact from all structures;</li>
	 * <li>notifies UI about removing of contact to be removed.</li>
	 * </ul>
	 * 
	 * @param uid uid of the removed contact
	 */
	protected final void onRemoveContact(String uid) {
		Contact contact = getContactByUid(uid);
		synchronized (contacts) {
			// The object stays in contactMap, so adding the same uid later reuses it.
			contacts.remove(contact);
		}
		for (ContactListener cl : contactListeners) {
			cl.onContactRemoved(this, contact);
		}
	}

	protected final void onAddGroup(Group group) {
		for (ContactListener cl : contactListeners) {
			cl.onGroupAdded(this, group);
		}
	}

	/**
	 * Process group update. This method notifies UI about group being changed.
	 * 
	 * @param oldName Name of group to to be modified
	 */
	protected final void onUpdateGroup(String oldName, String newName) {
		Group group = getGroupByName(oldName, false);
		group.setName(newName);

		for (ContactListener cl : contactListeners) {
			cl.onGroupUpdated(this, group);
		}
	}

	protected final void onRemoveGroup(String groupName) {
		Group group = getGroupByName(groupName, false);
		// Contacts that belonged to the group keep their reference to it.
		synchronized (groups) {
			groups.remove(group);
		}
		for (ContactListener cl : contactListeners) {
			cl.onGroupRemoved(this, group);
		}
	}

	/**
	 * Changes session state to specified value and notifies the UI about that
	 * 
	 * @param state
	 */
	protected final void onChangeSessionState(int state) {
		// Assigned before notifying, because listeners read it back through getAccountState.
		sessionState = state;
		for (SessionListener sl : sessionListeners) {
			sl.onSessionStateChanged(this);
		}
	}

	/**
	 * Changes local user's status to specified value, notifies UI about that.
	 * 
	 * Also changes connection state if local user goes online or offline.
	 * 
	 * @param newStatus new status of user
	 */
	protected final void onChangeLocalStatus(Status newStatus) {
		if (thread != null) {
			// Relies on the local user still being OFFLINE. Only the first non-offline status
			// moves the state to 3. Later changes such as AWAY to DND leave it alone.
			if (isGoingOnline(newStatus)) {
				onChangeSessionState(3);
			} else if (isGoingOffline(newStatus)) {
				// State 4 is set first, so a session thread that fails during teardown only logs a
				// warning. Contacts are marked offline and out of list without status
				// notifications. The list is then cleared, cleanup runs, and the state ends at 0.
				onChangeSessionState(4);

				thread = null;
				synchronized (groups) {
					groups.clear();
				}
				synchronized (contacts) {
					for (AbstractContact<Group> c : contacts) {
						c.setStatus(Status.OFFLINE);
						c.setInList(false);
					}
					contacts.clear();
				}
				cleanup();
				onChangeSessionState(0);
			}
			// Local status listeners fire after teardown, when the state is already 0. The contact
			// list is empty by then, so no mirror entry is found.
			setContactStatus(localUser, newStatus);
			Contact c = getContactByUid(localUser.getUid());
			if (c != null) {
				setContactStatus(c, newStatus);
			}
		}
	}

	/**
	 * Sets status of the contact and notifies status listeners. Does nothing if contact is null.
	 * 
	 * @param contact contact
	 * @param newStatus new status
	 */
	protected final void setContactStatus(Contact contact, Status newStatus) {
		if (contact != null) {
			contact.setStatus(newStatus);
			for (StatusListener sl : statusListeners) {
				sl.onContactStatusChanged(this, contact);
			}
		}
	}

	/**
	 * Processes sending of a message: notifies UI about the message.
	 * 
	 * @param message
	 */
	protected final void onSendMessage(AbstractMessage<Contact> message) {
		for (MessageListener ml : messageListeners) {
			ml.onMessageSent(this, message);
		}
	}

	/**
	 * Processes receiving of a message. Checks if a receiving contact or the local user and does
	 * following:
	 * <ul>
	 * <li>Sets the sending contact's 'last modified' date to message date;</li>
	 * <li>notifies UI about the message.</li>
	 * </ul>
	 * 
	 * @param fromUid UID of contact from which message is received
	 * @param body text of the message
	 */
	protected final void onReceiveMessage(String fromUid, String body) {
		onReceiveMessage(fromUid, body, null, false);
	}

	/**
	 * Processes receiving of an auth message. Checks if a sending contact or the local user and
	 * does following:
	 * <ul>
	 * <li>notifies UI about the message.</li>
	 * </ul>
	 * 
	 * @param fromUid UID of contact from which message is received
	 * @param body text of the message
	 * @param type type of received authorization message
	 * @param granted if type is REPLY, indicates whether auth request has been granted
	 */
	protected final void onReceiveMessage(String fromUid, String body, AuthMessage.Type type,
			boolean granted) {
		// An unknown sender is added as awaiting auth, possibly not in the list, in the no-group
		// group. For a known sender the flags are left as they were.
		Contact fromUser = onAddContact(null, fromUid, null, true, true);
		AbstractMessage<?> message;
		if (type != null) {
			AuthMessage<Contact> authMessage = createAuthMessage(fromUser, localUser, body, type);
			if (AuthMessage.Type.REPLY.equals(type)) {
				authMessage.setGranted(granted);
				// the contact keeps waiting for auth only if it was declined
				Contact contact = authMessage.getSender();
				contact.setWaitingForAuth(!granted);
			}
			message = authMessage;
		} else {
			message = createMessage(fromUser, localUser, body);
		}
		// Uses the message's local creation time.
		fromUser.setLastModified(message.getDate());

		for (MessageListener ml : messageListeners) {
			ml.onMessageReceived(this, message);
		}
	}

	/**
	 * Processes error happened in the IM: logs it and notifies error listeners.
	 * 
	 * @param logmsg message to be logged
	 * @param e exception to be processed
	 */
	protected final void onDetectError(String logmsg, Exception e) {
		error(logmsg, e);
		for (ErrorListener el : errorListeners) {
			// Listeners receive the localized text. For an ImException this is the provider text
			// with its params applied.
			el.onErrorDetected(this, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Delegates logging errors to logger
	 * 
	 * @param message
	 * @param throwable
	 */
	protected final void error(String message, Throwable throwable) {
		logger.error(this, message, throwable);
	}

	/**
	 * Delegates logging errors to logger
	 * 
	 * @param message
	 */
	protected final void error(String message) {
		logger.error(this, message);
	}

	/**
	 * Delegates logging warns to logger
	 * 
	 * @param message
	 * @param throwable
	 */
	protected final void warn(String message, Throwable throwable) {
		logger.warn(this, message, throwable);
	}

	/**
	 * Delegates logging warns to logger
	 * 
	 * @param message
	 */
	protected final void warn(String message) {
		logger.warn(this, message);
	}

	/**
	 * Delegates logging info to logger
	 * 
	 * @param message
	 * @param throwable
	 */
	protected final void info(String message, Throwable throwable) {
		logger.info(this, message, throwable);
	}

	/**
	 * Delegates logging info to logger
	 * 
	 * @param message
	 */
	protected final void info(String message) {
		logger.info(this, message);
	}

	/**
	 * Instantiates new contact of corresponding class and initialises fields. If a contact with
	 * the given UID has already been created, that contact is returned.
	 * 
	 * @param uid UID of the contact
	 * @param screenName Name to be displayed in the UI
	 * @return new contact (also, should be added to this object's contacts)
	 */
	@Override
	public final Contact createContact(String uid, String screenName) {
		Contact contact;
		if (uid != null) {
			// A null uid skips the cache and always builds a new contact. That contact is still
			// stored under the null key, replacing the previous one.
			contact = contactMap.get(uid);
			if (contact != null) {
				return contact;
			}
		}

		try {
			// The contact class needs an accessible no-argument constructor. Any instantiation
			// failure is rethrown unchecked.
			contact = contactClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		contact.setUid(uid);
		contact.setAccount(this);
		contact.setStatus(Status.OFFLINE);
		// With no screen name, the uid is displayed.
		contact.setScreenName(screenName == null ? uid : screenName);
		contactMap.put(uid, contact);
		return contact;
	}

	/**
	 * Instantiates new message of corresponding class and initialises fields.
	 * 
	 * @param senderUid UID of the sending contact
	 * @param recipientUid recipient's UID
	 * @param message text of the message body
	 * @return new Message
	 */
	@Override
	public final Message createMessage(String senderUid, String recipientUid, String message) {
		// Lookup is case-insensitive. A missing contact is created with its uid as screen name,
		// but it is not added to the contact list.
		Contact sender = getContactByUid(senderUid);
		Contact recipient = getContactByUid(recipientUid);

		if (sender == null) {
			// Normally this should not happen!
			sender = createContact(senderUid, senderUid);
		}
		if (recipient == null) {
			// And this as well!
			recipient = createContact(recipientUid, recipientUid);
		}
		return createMessage(sender, recipient, message);
	}

	/**
	 * Instantiates new group of corresponding class and initialises fields. Should be used when
	 * group is loaded from contact list
	 * 
	 * @param groupName Name of the group
	 * @return new group
	 */
	@Override
	public final Group createGroup(String groupName) {
		Group group;
		try {
			group = groupClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		group.setName(groupName);
		group.setAccount(this);
		return group;
	}

	/**
	 * Create auth request from the local user to the contact with the given UID
	 * 
	 * @param uid
	 */
	protected final AuthMessage<Contact> createAuthRequest(String uid) {
		return createAuthMessage(localUser, getContactByUid(uid), stringProvider
				.getString(KEY_AUTH_REQUEST), AuthMessage.Type.REQUEST);
	}

	/**
	 * Create reply to auth request from the local user to the contact with the given UID
	 * 
	 * @param uid
	 * @param granted if true, then it is reply to granted authorisation
	 */
	protected final AuthMessage<Contact> createAuthReply(String uid, boolean granted) {
		return createAuthMessage(localUser, getContactByUid(uid), stringProvider
				.getString(granted ? KEY_AUTH_GRANTED : KEY_AUTH_DECLINED), AuthMessage.Type.REPLY);
	}

	/**
	 * Create corresponding message, set sender, recipient, body and current date.
	 * 
	 * @param sender sender of the message
	 * @param recipient receiver of the message
	 * @param text text of the message
	 * @return new message
	 */
	private Message createMessage(Contact sender, Contact recipient, String text) {
		Message message;
		try {
			message = messageClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		message.setSender(sender);
		message.setRecipient(recipient);
		message.setBody(text);
		message.setDate(new Date());
		return message;
	}

	private AuthMessage<Contact> createAuthMessage(Contact sender, Contact recipient, String msg,
			AuthMessage.Type type) {
		// Auth messages are always plain AuthMessage objects, never instances of the message
		// class.
		AuthMessage<Contact> message = new AuthMessage<Contact>();
		message.setSender(sender);
		message.setRecipient(recipient);
		message.setBody(msg);
		message.setDate(new Date());
		message.setType(type);
		return message;
	}

	/**
	 * Clean up products of current IM session. Get called after the session is finished or errors
	 * occurred. In most cases this includes removing all contacts and disconnecting from the
	 * server(s)
	 */
	protected abstract void cleanup();

	/**
	 * Starts the session with specified status.
	 * 
	 * @param initialStatus
	 * @throws ImException
	 */
	protected abstract void startSession(Status initialStatus) throws ImException;

	/**
	 * Sends a status update to servers.
	 * 
	 * 
	 * @param status new status
	 * @throws ImException
	 */
	protected abstract void sendStatus(Status status) throws ImException;

	/**
	 * Sends status OFFLINE and signing out of IM system
	 * 
	 * @throws ImException if error occurs
	 */
	protected abstract void stopSession() throws ImException;

	private boolean isGoingOffline(Status newStatus) {
		// True for any active state (1, 3 or 4) when OFFLINE is requested.
		return sessionState != 0 && Status.OFFLINE.equals(newStatus);
	}

	private boolean isGoingOnline(Status newStatus) {
		// Decided by the local user's status, not the session state. For example, a local OFFLINE
		// user requesting AWAY is going online.
		return Status.OFFLINE.equals(getStatus()) && !Status.OFFLINE.equals(newStatus);
	}

	@Override
	public void onRemoveAccount() {
		// There is no resources to clean up
	}

	@Override
	public Contact getLocalUser() {
		return localUser;
	}

}
