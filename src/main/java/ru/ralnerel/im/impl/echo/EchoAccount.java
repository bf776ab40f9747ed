/*
 * Simulated account with one built-in contact that echoes every sent message back as an incoming
 * one. startSession creates that contact and marks it and the local user online. sendMessage
 * requires the contact, reports the outgoing message at once and reports the echo from a separate
 * thread after a pause. Contact, group, authorization and status-change operations all throw
 * ImException with "error_unsupported".
 */
package ru.ralnerel.im.impl.echo;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.impl.AccountBase;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.AccountLogger;

public class EchoAccount extends AccountBase<EchoContact, EchoMessage, EchoGroup> {
	/**
	 * Set by startSession and cleared only by cleanup; sendMessage, startSession and stopSession
	 * use it as the online flag.
	 */
	private EchoContact echoContact;

	public EchoAccount(PropertyProvider propertyProvider, StringProvider stringProvider, AccountLogger logger) {
		super(EchoContact.class, EchoMessage.class, EchoGroup.class, propertyProvider, stringProvider, logger);
	}

	@Override
	public synchronized EchoMessage sendMessage(final String uid, final String body) throws ImException {
		if (echoContact == null)
			throw new ImException(stringProvider, "error_not_online");

		// The echo runs on its own thread so sendMessage returns without waiting; after 500 ms it
		// reports the same body as received from uid, and an interrupted sleep is ignored with the
		// echo still delivered.
		Thread thread = new Thread() {
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
				onReceiveMessage(uid, body);
			}
		};
		thread.start();

		// The sent message goes from the local user to uid; the pause above gives onSendMessage
		// time to run before the echo, but nothing forces that order.
		EchoMessage msg = createMessage(localUser.getUid(), uid, body);
		onSendMessage(msg);
		return msg;
	}

	@Override
	public void addContact(String uid, String groupName) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public void updateContact(String uid, String newNick) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public void removeContact(String uid) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public AuthMessage<EchoContact> sendAuthRequest(String uid) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public void sendAuthReply(String uid, boolean granted) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	protected void startSession(Status status) throws ImException {
		if (echoContact != null)
			throw new ImException(stringProvider, "error_not_offline");
		// The requested status is ignored: the single contact and the local user both go online.
		echoContact = onAddContact("echo 0", "echoUid", null, false, false);
		setContactStatus(echoContact, Status.ONLINE);
		onChangeLocalStatus(Status.ONLINE);
	}

	@Override
	protected void sendStatus(Status status) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	protected void stopSession() throws ImException {
		// Only checks that a session exists; the contact is dropped in cleanup, so sendMessage
		// still succeeds until cleanup runs.
		if (echoContact == null)
			throw new ImException(stringProvider, "error_not_online");
	}

	@Override
	protected void cleanup() {
		echoContact = null;
	}

	@Override
	public void onPinCode(String pinCode) throws ImException {
	}

	@Override
	public void addGroup(String groupName) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public void updateGroup(String groupName, String newName) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public void removeGroup(String groupName) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}

	@Override
	public void moveToGroup(String uid, String groupName) throws ImException {
		throw new ImException(stringProvider, "error_unsupported");
	}
}
