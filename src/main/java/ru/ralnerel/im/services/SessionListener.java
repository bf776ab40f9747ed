package ru.ralnerel.im.services;

/**
 * Told when an account's session state changes; the new state is account.getAccountState().
 */
public interface SessionListener {
	void onSessionStateChanged(Account<?, ?, ?> account);
}
