/*
 * Unchecked signal, thrown on stream/proceed after the server offered starttls, that passes
 * control out of the parser for the TLS upgrade.
 */
package ru.ralnerel.im.impl.jabber;

public class ProceedWithTlsException extends RuntimeException {
	private static final long serialVersionUID = -4040691059369586537L;
}
