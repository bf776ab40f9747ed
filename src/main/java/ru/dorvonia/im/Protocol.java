package ru.dorvonia.im;

import ru.dorvonia.im.model.Status;
import ru.dorvonia.im.services.Account;

/**
 * Wrapper over an Account class, defining properties depending only on account class (not on
 * account instance).
 */
public class Protocol {

	/**
	 * Must be non-null, because equals dereferences it.
	 */
	private final String networkId;
	private final Class<? extends Account<?, ?, ?>> accountClass;
	private final String name;
	private final Status[] statuses;
	private final String uidTest;

	/**
	 * Constructor
	 * 
	 * @param networkId
	 * @param accountClass the account class
	 * @param statuses the available statuses for the account specified
	 * @param name The name of the account (Human readable)
	 * @param uidTest
	 */
	public Protocol(String networkId, Class<? extends Account<?, ?, ?>> accountClass,
			Status[] statuses, String name, String uidTest) {
		this.networkId = networkId;
		this.accountClass = accountClass;
		this.name = name;
		this.statuses = statuses;
		this.uidTest = uidTest;
	}

	public final Class<? extends Account<?, ?, ?>> getAccountClass() {
		return accountClass;
	}

	public final String getName() {
		return name;
	}

	public final Status[] getAvailableStatuses() {
		// Returns a copy, so callers cannot alter the statuses this protocol reports.
		return statuses.clone();
	}

	/**
	 * Checks that UID is valid
	 * 
	 * @param uid
	 * @return
	 */
	public boolean isUidValid(String uid) {
		// uidTest is a regular expression that must match the whole uid. For example, "[0-9]+"
		// accepts "12345" and rejects "12a". A null uid throws.
		return uid.matches(uidTest);
	}

	@Override
	public final String toString() {
		return name;
	}

	// The networkId uniquely identifies a protocol.
	@Override
	public boolean equals(Object other) {
		boolean equals;
		// Identity rests on networkId alone. Name, account class and statuses are ignored.
		if (other != null && (other instanceof Protocol)) {
			Protocol p = (Protocol) other;
			equals = networkId.equals(p.networkId);
		} else {
			equals = false;
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return networkId.hashCode();
	}

	/**
	 * Unique ID for a protocol that identifies it using short constant string.
	 * 
	 * @return
	 */
	public String getNetworkId() {
		return networkId;
	}
}
