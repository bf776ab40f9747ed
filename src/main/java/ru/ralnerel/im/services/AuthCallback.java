package ru.ralnerel.im.services;

/**
 * Lets an account that signs in on the web (OAuth) ask the user for the verifier.
 */
public interface AuthCallback {
	void requestPin(String authUrl);

	String getCallbackUrl();
}
