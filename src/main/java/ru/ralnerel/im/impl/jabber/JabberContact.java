package ru.ralnerel.im.impl.jabber;

import java.util.HashSet;
import java.util.Set;

import ru.ralnerel.im.model.AbstractContact;

/**
 * Jabber contact.
 */
public class JabberContact extends AbstractContact<JabberGroup> {
	/** Set of Jabber clients. */
	private Set<String> clients = new HashSet<String>();

	/**
	 * Adds Jabber client.
	 * 
	 * @param client
	 *            Client to add.
	 */
	public void addClient(String client) {
		clients.add(client);
	}

	/**
	 * Removes Jabber client.
	 * 
	 * @param client
	 *            Client to remove.
	 */
	public void removeClient(String client) {
		clients.remove(client);
	}

	/**
	 * Removes all Jabber clients.
	 */
	public void removeAllClients() {
		clients.clear();
	}

	/**
	 * Returns whether this contact has clients or not.
	 * 
	 * @return <code>true</code> if this contact has active clients,
	 *         <code>false</code> otherwise.
	 */
	public boolean hasClients() {
		return !clients.isEmpty();
	}

	/**
	 * Returns contact's Jabber client.
	 * 
	 * @return String containing first client from set or <code>null</code> if
	 *         client set is empty.
	 */
	private String getClient() {
		return clients.isEmpty() ? null : clients.iterator().next();
	}

	/**
	 * Returns JID (user@domain/resource).
	 * 
	 * @return JID.
	 */
	public String getFullJid() {
		String client = getClient();
		String uid = getUid();
		return client == null ? uid : uid + "/" + client;
	}
}
