/*
 * Callbacks for a message that an account sent or received, passed with that account.
 */
package ru.ralnerel.im.services;

import ru.ralnerel.im.model.AbstractMessage;

public interface MessageListener {
	void onMessageSent(Account<?, ?, ?> account, AbstractMessage<?> message);

	void onMessageReceived(Account<?, ?, ?> account, AbstractMessage<?> message);
}
