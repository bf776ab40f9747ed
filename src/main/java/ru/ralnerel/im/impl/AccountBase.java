/*
 * Implements the account lifecycle and roster bookkeeping shared by protocol accounts, leaving the
 * wire protocol to subclasses through startSession, stopSession, sendStatus and cleanup. setStatus
 * picks one of three paths: start a session on a new thread, tear the session down, or send a
 * status change over a running session. Subclasses report events through the protected on*
 * methods, which update the locked contact and group lists and notify the copy-on-write listener
 * lists. A SingleAccountWatchdog is armed when a session fails or ends while the user's last
 * chosen status is not offline, and reconnect replays that status once the state is back at 0.
 */
package ru.ralnerel.im.impl;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.im.services.AuthCallback;
import ru.ralnerel.im.services.ContactListener;
import ru.ralnerel.im.services.ErrorListener;
import ru.ralnerel.im.services.MessageListener;
import ru.ralnerel.im.services.SessionListener;
import ru.ralnerel.im.services.StatusListener;
import ru.ralnerel.util.watch.SingleAccountWatchdog;

/**
 * Contact, Message and Group are created reflectively from the class tokens given to the
 * constructor, so each needs an accessible no-argument constructor; creation failures surface as
 * RuntimeException.
 */
public abstract class AccountBase<Contact extends AbstractContact<Group>, Message extends AbstractMessage<Contact>, Group extends AbstractGroup>
		implements Account<Contact, Message, Group> {

	/**
	 * These are message keys rather than texts: setStatus passes ERROR_NOT_ONLINE together with
	 * the StringProvider into ImException.
	 */
	public static final String ERROR_AUTH_ERROR = "error_auth_error";
	public static final String ERROR_AUTH_FAILED = "error_auth_failed";
	public static final String ERROR_NOT_ONLINE = "error_not_online";
	public static final String ERROR_NOT_OFFLINE = "error_not_offline";
	public static final String ERROR_ON_CONNECT = "error_on_connect";
	public static final String ERROR_ON_DISCONNECT = "error_on_disconnect";
	public static final String ERROR_ON_CONTACT_ADD = "error_on_add_contact";
	public static final String ERROR_ON_CONTACT_REMOVE = "error_on_remove_contact";
	public static final String ERROR_ON_CONTACT_UPDATE = "error_on_update_contact";
	public static final String ERROR_ON_GROUP_ADD = "error_on_add_group";
	public static final String ERROR_ON_GROUP_REMOVE = "error_on_remove_group";
	public static final String ERROR_ON_GROUP_UPDATE = "error_on_update_group";
	public static final String ERROR_ON_MESSAGE = "error_on_message";
	public static final String ERROR_ON_REQUEST = "error_on_request";
	public static final String ERROR_ON_REPLY = "error_on_reply";
	public static final String ERROR_ON_STATUS = "error_on_status";
	public static final String ERROR_ON_MOVE = "error_on_move";
	public static final String ERROR_IN_SESSION = "error_in_session";
	public static final String ERROR_UNSUPPORTED = "error_unsupported";

	/**
	 * Resolved through stringProvider: KEY_NO_GROUP gives the dummy group's name,
	 * KEY_LOCAL_SCREENNAME the local user's screen name, and the auth keys the bodies of outgoing
	 * auth messages.
	 */
	public static final String KEY_NO_GROUP = "no_group";
	public static final String KEY_LOCAL_SCREENNAME = "local_user_screenname";
	public static final String KEY_AUTH_REQUEST = "auth_request";
	public static final String KEY_AUTH_GRANTED = "auth_granted";
	public static final String KEY_AUTH_DECLINED = "auth_declined";

	protected final PropertyProvider propertyProvider;
	protected final StringProvider stringProvider;
	protected final AccountLogger logger;
	/**
	 * Built in the constructor with a null uid. setConfig fills in the login, and onAddContact
	 * compares against it, so setConfig must come before any contact is added.
	 */
	protected final Contact localUser;
	protected AuthCallback authCallback;
	protected AccountConfig config;

	/**
	 * Listener lists are copied on each change, so a dispatch loop on the session thread goes over
	 * the listeners of its start while another thread (or a callback) adds or removes one.
	 */
	private final List<ContactListener> contactListeners = new CopyOnWriteArrayList<ContactListener>();
	private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
	private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
	/**
	 * Guarded by locking the list itself; the public getters hand out copies taken under that
	 * lock.
	 */
	protected final List<Contact> contacts = new ArrayList<Contact>();
	protected final List<Group> groups = new ArrayList<Group>();

	/**
	 * Set through onChangeSessionState: 1 when setStatus starts a session thread, 3 on the first
	 * non-offline local status, then 4 and 0 during offline teardown. processNetworkLost also
	 * forces 0.
	 */
	protected int sessionState = 0;
	/**
	 * The current session thread. The failure handler compares itself against it to spot a
	 * superseded session, and onChangeLocalStatus does nothing while it is null.
	 */
	private Thread thread;

	/**
	 * Cache used by createContact. It is not cleared at teardown, so a uid keeps the same object
	 * across sessions.
	 */
	private Map<String, Contact> contactMap = new HashMap<String, Contact>();

	/**
	 * Keys are formed from the Status value's string form, for example KEY_STATUS followed by
	 * Status.AWAY.
	 */
	public static final String KEY_STATUS = "status-";
	public static final String KEY_STATUS_ONLINE = KEY_STATUS + Status.ONLINE;
	public static final String KEY_STATUS_OFFLINE = KEY_STATUS + Status.OFFLINE;
	public static final String KEY_STATUS_AWAY = KEY_STATUS + Status.AWAY;
	public static final String KEY_STATUS_F4C = KEY_STATUS + Status.FREE_FOR_CHAT;
	public static final String KEY_STATUS_DND = KEY_STATUS + Status.DO_NOT_DISTURB;
	public static final String KEY_STATUS_NA = KEY_STATUS + Status.NOT_AVAILABLE;
	public static final String KEY_STATUS_OCCUPIED = KEY_STATUS + Status.OCCUPIED;
	public static final String KEY_STATUS_INVISIBLE = KEY_STATUS + Status.INVISIBLE;

	/**
	 * Replayed by reconnect and read at offline teardown to decide whether to arm the watchdog;
	 * setLastDirectlyChoosedStatus sets it.
	 */
	protected Status lastUserChoosedStatus = Status.OFFLINE;
	protected SingleAccountWatchdog myWatchdog = null;

	/**
	 * The class tokens are stored before localUser is made, because createContact instantiates
	 * through contactClazz.
	 */
	public AccountBase(Class<Contact> contactClass, Class<Message> messageClass, Class<Group> groupClass,
			PropertyProvider propertyProvider, StringProvider stringProvider, AccountLogger logger) {
		contactClazz    = contactClass;
		messageClazz    = messageClass;
		groupClazz      = groupClass;
		this.propertyProvider = propertyProvider;
		this.stringProvider = stringProvider;
		this.logger = logger;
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
		// toString and the session thread's name also read config, so both need this call first.
		this.config = config;
		localUser.setUid(config.getLogin());
	}

	@Override
	public final Status getStatus() {
		return localUser.getStatus();
	}

	@Override
	public synchronized void processNetworkLost() {
		try {
			setOffline();
		} catch (ImException e) {
			;
		} finally {
			onChangeLocalStatus(Status.OFFLINE);
		}
		sessionState = 0;
		if (myWatchdog != null) {
			if (myWatchdog.isRunning()) {
				myWatchdog.stopWatch();
			}
			myWatchdog = null;
		}
	}	
	
	@Override
	public synchronized void reconnect() {
		if (sessionState == 0) {
			try {
				setStatus(lastUserChoosedStatus);
			} catch (ImException e) {
				;
			}
		}
	}

	protected final synchronized void setOffline() throws ImException {
		Log.d("Account", "Stop session");
		stopSession();
	}
	
	@Override
	public final synchronized void setStatus(final Status status) throws ImException {
		if (isGoingOnline(status)) {
			onChangeSessionState(1);
			thread = new Thread("Session (" + config.toString() + ")") {
				@Override
				public void run() {
					try {
						startSession(status);
					} catch (Exception e) {
						// A failure while sessionState is 0 or 4, or of a session already ended, is only logged. Otherwise a
						// watchdog is armed, listeners get the error and the account is forced
						// offline.
						if (sessionState == 0 || AccountBase.this.thread != this
								|| sessionState == 4) {
							warn("Error occurred in session", e);
						} else {
							installWatchdog();
							onDetectError("Error occured in session", e);
							onChangeLocalStatus(Status.OFFLINE);
						}
					}
				}
			};
			thread.start();
		} else if (isGoingOffline(status)) {
			if (myWatchdog != null && myWatchdog.isRunning()) {
				myWatchdog.stopWatch();
				myWatchdog = null;
			}
			try {
				setOffline();
			} catch (Exception e) {
				onDetectError("Error stopping session", e);
			} finally {
				// Reported even when stopping failed, so the lists and state are reset either way.
				onChangeLocalStatus(Status.OFFLINE);
			}
		} else if (sessionState == 3) {
			sendStatus(status);
			onChangeLocalStatus(status);
		} else {
			if (myWatchdog != null) {
				if (myWatchdog.isRunning()) {
					myWatchdog.stopWatch();
				}
				myWatchdog = null;
			}
			throw new ImException(stringProvider, ERROR_NOT_ONLINE);
		}
	}

	@Override
	public final String toString() {
		return config.getLogin();
	}

	@Override
	public final List<Contact> getContactList() {
		// A copy taken under the list lock, so callers can iterate while session events change the
		// list.
		synchronized (contacts) {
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
		// A null uid yields null. The first contact whose uid matches by equalUids is returned; by
		// default that match ignores case.
		if (uid != null) {
			synchronized (contacts) {
				for (Contact contact : contacts) {
					if (equalUids(uid, contact.getUid())) {
						return contact;
					}
				}
			}
		}
		return null;
	}

	@Override
	public final Group getGroupByName(String groupName, boolean forceCreate) {
		synchronized (groups) {
			Group result = null;
			for (Group group : groups) {
				if (groupName.equals(group.getName())) {
					result = group;
					break;
				}
			}
			if (forceCreate && result == null) {
				result = this.createGroup(groupName);
				groups.add(result);
				onAddGroup(result);
			}

			return result;

		}
	}

	@Override
	public Collection<Contact> getContactsByGroup(String groupName) {
		Group group = getGroupByName(groupName, false);

		Collection<Contact> list = new ArrayList<Contact>();
		synchronized (contacts) {
			for (Contact contact : contacts) {
				if (contact.getGroup() != null && contact.getGroup().equals(group)) {
					list.add(contact);
				}
			}

			return list;
		}
	}

	@Override
	public final void addContactListener(ContactListener listener) {
		this.contactListeners.add(listener);
	}

	@Override
	public final void addStatusListener(StatusListener listener) {
		this.statusListeners.add(listener);
	}

	@Override
	public final void addMessageListener(MessageListener listener) {
		this.messageListeners.add(listener);
	}

	@Override
	public final void addErrorListener(ErrorListener listener) {
		this.errorListeners.add(listener);
	}

	@Override
	public final void addSessionListener(SessionListener listener) {
		this.sessionListeners.add(listener);
	}

	@Override
	public final void setAuthCallback(AuthCallback authCallback) {
		this.authCallback = authCallback;
	}

	@Override
	public final void removeContactListener(ContactListener listener) {
		this.contactListeners.remove(listener);
	}

	@Override
	public final void removeStatusListener(StatusListener listener) {
		this.statusListeners.remove(listener);
	}

	@Override
	public final void removeMessageListener(MessageListener listener) {
		this.messageListeners.remove(listener);
	}

	@Override
	public final void removeErrorListener(ErrorListener listener) {
		this.errorListeners.remove(listener);
	}

	@Override
	public void removeSessionListener(SessionListener listener) {
		this.sessionListeners.remove(listener);
	}

	/**
	 * Overridable uid match used by getContactByUid; uid1 must be non-null.
	 */
	protected boolean equalUids(String uid1, String uid2) {
		return uid1.equalsIgnoreCase(uid2);
	}

	/**
	 * Adds or refreshes a roster entry. Example: a message arrives from unknown uid X with both
	 * flags true, so X is created in the dummy no-group group, waiting for auth and not in the
	 * list, and listeners hear onContactAdded once. For a known contact, waitingForAuth can only
	 * be cleared and inList only be set, and a non-null group moves it through changeGroup.
	 */
	protected final Contact onAddContact(String screenname, String uid,
			Group group, boolean waitingForAuth,
			boolean waitingForAuthRequestedByUs) {
		// The account's own uid never waits for auth; localUser's uid must already be set.
		if (localUser.getUid().equals(uid)) {
			waitingForAuth = false;
		}
		Contact contact = getContactByUid(uid);
		if (contact == null) {
			contact = createContact(uid, screenname);
			
			if (group == null) {
				// Created on demand and marked dummy, so removeFromDummyGroup drops it when its
				// last member leaves.
				group = getGroupByName(stringProvider.getString(KEY_NO_GROUP), true);
				group.setDummy(true);
			}
			contact.setGroup(group);
			contact.setWaitingForAuth(waitingForAuth);
			contact.setInList(!waitingForAuthRequestedByUs);
			// An entry for the account's own uid mirrors the local status.
			if (localUser.getUid().equals(uid)) {
				contact.setStatus(localUser.getStatus());
			}
			synchronized (contacts) {
				contacts.add(contact);
			}
			for (ContactListener cl : contactListeners) {
				cl.onContactAdded(this, contact);
			}
			return contact;

		} else {
			if (!waitingForAuth) {
				contact.setWaitingForAuth(false);
			}

			if (screenname != null) {
				contact.setScreenName(screenname);
			}

			if (!waitingForAuthRequestedByUs) {
				contact.setInList(true);
			}

			changeGroup(contact, group);

			return contact;
		}

	}

	/**
	 * uid must name a listed contact. A null or empty screen name keeps the old one, and listeners
	 * get onContactUpdated after any group move.
	 */
	protected final void onUpdateContact(String screenname, String uid,
			Group group) {
		Contact contact = getContactByUid(uid);
		if (screenname != null) {
			if (screenname.length() != 0) {
				contact.setScreenName(screenname);
			}
		}
		changeGroup(contact, group);
		for (ContactListener cl : this.contactListeners) {
			cl.onContactUpdated(this, contact);
		}
	}

	/**
	 * Gives a listed contact the group, when one is supplied. A change is reported as remove then
	 * add. The dummy-group check runs before setGroup so it inspects the old group.
	 */
	private void changeGroup(Contact contact, Group group) {
		if (group == null || group.equals(contact.getGroup())) {
			return;
		}
		for (ContactListener cl : contactListeners) {
			cl.onContactRemoved(this, contact);
		}
		removeFromDummyGroup(contact);
		contact.setGroup(group);
		for (ContactListener cl : contactListeners) {
			cl.onContactAdded(this, contact);
		}
	}

	protected final void onRemoveContact(String uid) {
		// A uid no longer listed (already removed) is ignored. The contact leaves the list first,
		// so the dummy-group check below only counts the remaining members.
		Contact contact = getContactByUid(uid);
		if (contact == null) {
			return;
		}
		synchronized (contacts) {
			contacts.remove(contact);
		}

		for (ContactListener cl : this.contactListeners) {
			cl.onContactRemoved(this, contact);
		}
		removeFromDummyGroup(contact);
	}

	/**
	 * Works on a copy of the group's members, so the contact is also removed from the copy; this
	 * covers the changeGroup path, where the contact is still listed. Example: the dummy group
	 * holds only X and X moves to G; the copy [X] minus X is empty, so the group is removed. The
	 * contact's group must be non-null.
	 */
	private void removeFromDummyGroup(Contact contact) {
		Group group = contact.getGroup();
		if (group.isDummy()) {
			String groupId = group.getName();
			Collection<Contact> contacts = getContactsByGroup(groupId);
			contacts.remove(contact);
			if (contacts.isEmpty()) {
				onRemoveGroup(groupId);
			}
		}
	}

	protected final void onAddGroup(Group group) {
		for (ContactListener cl : this.contactListeners) {
			cl.onGroupAdded(this, group);
		}
	}

	/**
	 * oldName must name a listed group; the same object is renamed in place.
	 */
	protected final void onUpdateGroup(String oldName, String newName) {
		Group group = getGroupByName(oldName, false);
		group.setName(newName);
		for (ContactListener cl : this.contactListeners) {
			cl.onGroupUpdated(this, group);
		}
	}

	/**
	 * Listeners receive whatever group the name lookup returned.
	 */
	protected final void onRemoveGroup(String groupId) {
		Group group = getGroupByName(groupId, false);
		synchronized (groups) {
			groups.remove(group);
		}
		for (ContactListener cl : this.contactListeners) {
			cl.onGroupRemoved(this, group);
		}
	}

	/**
	 * The state is stored before listeners run, so getAccountState inside a callback already
	 * returns the new value.
	 */
	protected final void onChangeSessionState(int state) {
		sessionState = state;

		for (SessionListener sl : this.sessionListeners) {
			sl.onSessionStateChanged(this);
		}
	}

	/**
	 * Ignored while no session thread exists. Going online (local status OFFLINE, new one not)
	 * moves to state 3. Going offline passes through state 4, drops the thread, clears both lists,
	 * runs cleanup and ends at 0. Because thread is then null, a second OFFLINE report from
	 * setStatus or processNetworkLost returns at once. The local user, and its roster entry if
	 * any, get the new status last.
	 */
	protected final void onChangeLocalStatus(Status newStatus) {
		if (thread == null)
			return;

		if (isGoingOnline(newStatus)) {
			onChangeSessionState(3);
		} else if (isGoingOffline(newStatus)) {

			onChangeSessionState(4);
			this.thread = null;
			synchronized (groups) {
				groups.clear();
			}
			synchronized (contacts) {
				// Contacts are marked offline and out of the list before the clear, since
				// createContact's cache still hands these objects out.
				for (AbstractContact<Group> contact : contacts) {
					contact.setStatus(Status.OFFLINE);
					contact.setInList(false);
				}
				contacts.clear();
			}
			cleanup();
			onChangeSessionState(0);
			// The watchdog is armed unless the user last chose OFFLINE.
			if (!lastUserChoosedStatus.equals(Status.OFFLINE)) {
				installWatchdog();
			} else {
				uninstallWatchdog();
			}

		}
		setContactStatus(localUser, newStatus);
		Contact node = getContactByUid(localUser.getUid());
		if (node != null) {
			setContactStatus(node, newStatus);
		}

	}

	protected final void setContactStatus(Contact contact, Status newStatus) {
		if (contact != null) {
			contact.setStatus(newStatus);
			for (StatusListener sl : this.statusListeners) {
				sl.onContactStatusChanged(this, contact);
			}
		}

	}

	protected final void onSendMessage(AbstractMessage<Contact> message) {
		for (MessageListener ml : this.messageListeners) {
			ml.onMessageSent(this, message);
		}
	}

	protected final void onReceiveMessage(String fromUid, String messageBody) {
		onReceiveMessage(fromUid, messageBody, null, false);
	}

	/**
	 * The sender goes through onAddContact with both flags true: an unknown sender becomes an
	 * unlisted contact awaiting auth, and a known one keeps its flags. A REPLY records granted and
	 * sets the sender waiting exactly when not granted. The sender's last-modified time takes the
	 * message date before listeners run.
	 */
	protected final void onReceiveMessage(final String fromUid,
			final String messageBody, final AuthMessage.Type type, boolean granted) {
		Contact fromUser = onAddContact(null, fromUid, null, true, true);


		AbstractMessage<?> message;

		if (type != null) {
			AuthMessage<Contact> messageAuth = createAuthMessage(fromUser,
					localUser, messageBody, type);
			if (AuthMessage.Type.REPLY.equals(type)) {
				messageAuth.setGranted(granted);
				Contact contact = messageAuth.getSender();
				contact.setWaitingForAuth(!granted);
			}
			message = messageAuth;
		} else {
			message = createMessage(fromUser, localUser, messageBody);
		}
		fromUser.setLastModified(message.getDate());

		for (MessageListener ml : this.messageListeners) {
			ml.onMessageReceived(this, message);
		}

	}

	/**
	 * Logs with the full exception, then gives listeners its localized message.
	 */
	protected final void onDetectError(String logmsg, Exception e) {
		error(logmsg, e);
		for (ErrorListener el : this.errorListeners) {
			el.onErrorDetected(this, e.getLocalizedMessage(), e);
		}
	}

	protected final void error(String message, Throwable throwable) {
		logger.error(this, message, throwable);
	}

	protected final void error(String message) {
		logger.error(this, message);
	}

	protected final void warn(String message, Throwable throwable) {
		logger.warn(this, message, throwable);
	}

	protected final void warn(String message) {
		logger.warn(this, message);
	}

	protected final void info(String message, Throwable throwable) {
		logger.info(this, message, throwable);
	}

	protected final void info(String message) {
		logger.info(this, message);
	}


	/**
	 * Runs on the thread created by setStatus; anything it throws goes to that thread's handler.
	 */
	protected abstract void startSession(Status status) throws ImException;

	/**
	 * Called from setOffline while the account lock is held.
	 */
	protected abstract void stopSession() throws ImException;

	/**
	 * Runs during offline teardown, after both lists are cleared and before the state returns to
	 * 0.
	 */
	protected abstract void cleanup();

	/**
	 * Called by setStatus only at state 3; if it throws, the local status is left unchanged.
	 */
	protected abstract void sendStatus(Status status) throws ImException;

	@Override
	public final Contact createContact(String uid, String screenName) {
		Contact contact = null;
		if (uid != null) {
			contact = contactMap.get(uid);
			if (contact != null) {
				return contact;
			}
		}
		try {
			contact = contactClazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		contact.setUid(uid);
		contact.setAccount(this);
		contact.setStatus(Status.OFFLINE);
		contact.setScreenName(screenName == null ? uid : screenName);
		contactMap.put(uid, contact);
		return contact;
	}


	@Override
	public final Message createMessage(String senderUid, String recipientUid,
			String message) {
		Contact sender = getContactByUid(senderUid);
		Contact recipient = getContactByUid(recipientUid);

		if (sender == null) {
			sender = this.createContact(senderUid, senderUid);

		}
		if (recipient == null) {
			recipient = this.createContact(recipientUid, recipientUid);
		}
		return createMessage(sender, recipient, message);
	}

	@Override
	public final Group createGroup(String name) {
		Group group;
		try {
			group = groupClazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		group.setName(name);
		group.setAccount(this);
		return group;
	}

	/**
	 * The recipient is null when uid is not listed.
	 */
	protected final AuthMessage<Contact> createAuthRequest(String uid) {
		return createAuthMessage(localUser, getContactByUid(uid), stringProvider
				.getString(KEY_AUTH_REQUEST), AuthMessage.Type.REQUEST);
	}

	protected final AuthMessage<Contact>  createAuthReply(String uid,
			boolean granted) {
		return createAuthMessage(localUser, getContactByUid(uid),
				stringProvider.getString(granted ? KEY_AUTH_GRANTED
						: KEY_AUTH_DECLINED), AuthMessage.Type.REPLY);
	}

	private Message createMessage(Contact sender, Contact recipient, String text) {
		Message message;
		try {
			message = messageClazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		message.setSender(sender);
		message.setRecipient(recipient);
		message.setBody(text);
		message.setDate(new Date());
		return message;
	}

	/**
	 * Always a plain AuthMessage, not the subclass message type.
	 */
	private AuthMessage<Contact> createAuthMessage(Contact sender, Contact recipient,
			String msg, AuthMessage.Type type) {
		AuthMessage<Contact> message = new AuthMessage<Contact>();
		message.setSender(sender);
		message.setRecipient(recipient);
		message.setBody(msg);
		message.setDate(new Date());
		message.setType(type);
		return message;
	}

	/**
	 * Example: at state 0, OFFLINE does not count as going offline; at any other state it does.
	 */
	private boolean isGoingOffline(Status newStatus) {
		return sessionState != 0
				&& Status.OFFLINE.equals(newStatus);
	}

	/**
	 * True only when the local status is OFFLINE and the target is not, whatever the session
	 * state.
	 */
	private boolean isGoingOnline(Status newStatus) {
		return Status.OFFLINE.equals(getStatus() )
				&& !Status.OFFLINE.equals(newStatus);
	}

	@Override
	public void onRemoveAccount() {
	}

	@Override
	public Contact getLocalUser() {
		return localUser;
	}

	private final Class<Contact> contactClazz;
	private final Class<Message> messageClazz;
	private final Class<Group> groupClazz;

	/**
	 * Starts a new watchdog only when none is running; a stopped one is replaced.
	 */
	protected synchronized void installWatchdog() {
		if (myWatchdog == null || !myWatchdog.isRunning()) {
			myWatchdog = new SingleAccountWatchdog(this);
			myWatchdog.startWatch();
		}
	}

	protected synchronized void uninstallWatchdog() {
		if (myWatchdog != null) {
			if (myWatchdog.isRunning()) {
				myWatchdog.stopWatch();
			}
			myWatchdog = null;
		}
	}

	@Override
	public void setLastDirectlyChoosedStatus(Status lastUserDefinedStatus) {
		lastUserChoosedStatus = lastUserDefinedStatus;
	}
}
