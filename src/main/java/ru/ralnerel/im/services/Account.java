/*
 * Contract for one account on one network, generic over its contact, message and group types so
 * that each network hands back its own classes. It covers the session (state, status, reconnect,
 * network loss, PIN entry for web sign-in), the contact list and groups with their edits, messages
 * and authorisation, and listeners for contact, status, message, error and session events.
 * Operations that can fail on the network declare ImException.
 */
package ru.ralnerel.im.services;

import java.util.Collection;
import java.util.List;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;

/**
 * One account of one network. Its session state (getAccountState) is 0 offline, 1 connecting,
 * 2 authenticated, 3 online, 4 signing out.
 */
public interface Account<C extends AbstractContact<G>, M extends AbstractMessage<C>, G extends AbstractGroup> {
	int getAccountState();

	AccountConfig getConfig();

	void setConfig(AccountConfig config);

	Status getStatus();

	void setStatus(Status status) throws ImException;

	void setLastDirectlyChoosedStatus(Status status);

	void processNetworkLost();

	void reconnect();

	/**
	 * Hands over the verifier that the user entered after AuthCallback.requestPin.
	 */
	void onPinCode(String pinCode) throws ImException;

	void onRemoveAccount();

	/**
	 * The contact that stands for the account's own user, marked by AbstractContact.isLocal.
	 */
	C getLocalUser();

	List<C> getContactList();

	List<G> getGroupList();

	C getContactByUid(String uid);

	G getGroupByName(String groupName, boolean forceCreate);

	Collection<C> getContactsByGroup(String groupName);

	C createContact(String uid, String screenName);

	G createGroup(String name);

	M createMessage(String senderUid, String recipientUid, String body);

	M sendMessage(String uid, String body) throws ImException;

	void addContact(String uid, String groupName) throws ImException;

	void updateContact(String uid, String newNick) throws ImException;

	void removeContact(String uid) throws ImException;

	void moveToGroup(String uid, String groupName) throws ImException;

	void addGroup(String groupName) throws ImException;

	void updateGroup(String groupName, String newName) throws ImException;

	void removeGroup(String groupName) throws ImException;

	AuthMessage<C> sendAuthRequest(String uid) throws ImException;

	void sendAuthReply(String uid, boolean granted) throws ImException;

	void addContactListener(ContactListener listener);

	void addStatusListener(StatusListener listener);

	void addMessageListener(MessageListener listener);

	void addErrorListener(ErrorListener listener);

	void addSessionListener(SessionListener listener);

	void removeContactListener(ContactListener listener);

	void removeStatusListener(StatusListener listener);

	void removeMessageListener(MessageListener listener);

	void removeErrorListener(ErrorListener listener);

	void removeSessionListener(SessionListener listener);

	/**
	 * The callback this account uses for web sign-in.
	 */
	void setAuthCallback(AuthCallback authCallback);
}
