/*
 * Exception whose message is a lookup key. getMessage returns the key itself, while
 * getLocalizedMessage resolves the key through the StringProvider and fills the resulting template
 * with the stored params in printf style.
 */
package ru.dorvonia.im;

import java.util.MissingFormatArgumentException;

/**
 * This class formats your exception like printf with arguments.
 */
public class ImException extends Exception {


	private static final long serialVersionUID = 7764154234548190248L;
	private static final Object[] EMPTY_ARGS = new Object[0];

	private final StringProvider stringProvider;
	private final String messageKey;
	private final Object[] params;

	public ImException(StringProvider stringProvider, String messageKey) {
		this(null, stringProvider, messageKey);
	}

	public ImException(StringProvider stringProvider, String messageKey, Object... params) {
		this(null, stringProvider, messageKey, params);
	}

	public ImException(Throwable cause, StringProvider stringProvider, String messageKey) {
		this(cause, stringProvider, messageKey, EMPTY_ARGS);
	}

	public ImException(Throwable cause, StringProvider stringProvider, String messageKey,
			Object... params) {
		super(cause);
		this.stringProvider = stringProvider;
		this.messageKey = messageKey;
		this.params = params;
	}

	@Override
	public String getMessage() {
		return messageKey;
	}

	@Override
	public String getLocalizedMessage() {
		String msg = stringProvider.getString(messageKey);
		// A key the provider cannot resolve falls back to the raw key.
		if (msg == null) {
			msg = getMessage();
		} else {
			try {
				// If the template needs more arguments than were stored, such as "%s failed" with
				// no params, the exception is swallowed and the unformatted template is returned.
				msg = String.format(msg, params);
			} catch (MissingFormatArgumentException e) {
				// Do nothing. Ignore
			}
		}
		return msg;
	}
}
