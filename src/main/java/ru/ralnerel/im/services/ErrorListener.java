/*
 * Callback for an error an account detects, with its text and an exception.
 */
package ru.ralnerel.im.services;

public interface ErrorListener {
	void onErrorDetected(Account<?, ?, ?> account, String error, Exception e);
}
