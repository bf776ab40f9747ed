package ru.ralnerel.im.services;

/**
 * Log of the accounts' work; the account may be null.
 */
public interface AccountLogger {
	void error(Account<?, ?, ?> account, String message);

	void error(Account<?, ?, ?> account, String message, Throwable t);

	void warn(Account<?, ?, ?> account, String message);

	void warn(Account<?, ?, ?> account, String message, Throwable t);

	void info(Account<?, ?, ?> account, String message);

	void info(Account<?, ?, ?> account, String message, Throwable t);
}
