/*
 * Callback for a change in a contact's presence status on one account.
 */
package ru.ralnerel.im.services;

import ru.ralnerel.im.model.AbstractContact;

public interface StatusListener {
	void onContactStatusChanged(Account<?, ?, ?> account, AbstractContact<?> contact);
}
