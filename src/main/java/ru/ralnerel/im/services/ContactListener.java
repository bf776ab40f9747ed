/*
 * Callbacks for changes to an account's contact list: a contact or a group that was added, updated
 * or removed, each passed with the account it belongs to.
 */
package ru.ralnerel.im.services;

import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;

public interface ContactListener {
	void onContactAdded(Account<?, ?, ?> account, AbstractContact<?> contact);

	void onContactUpdated(Account<?, ?, ?> account, AbstractContact<?> contact);

	void onContactRemoved(Account<?, ?, ?> account, AbstractContact<?> contact);

	void onGroupAdded(Account<?, ?, ?> account, AbstractGroup group);

	void onGroupUpdated(Account<?, ?, ?> account, AbstractGroup group);

	void onGroupRemoved(Account<?, ?, ?> account, AbstractGroup group);
}
