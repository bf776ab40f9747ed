/*
 * An exception whose message is a lookup key. getMessage returns the key itself.
 * getLocalizedMessage asks the StringProvider for the text under that key and, when text is found,
 * formats it with the parameters given at construction.
 */
package ru.ralnerel.im;

import java.util.MissingFormatArgumentException;

/**
 * произошла ошибка в коннекшене или клиенте (ник на который пытаемся подключиться неверен и так далее)
 */
public class ImException extends Exception {
    private static final long serialVersionUID = 7764154234548190248L;

    /**
     * A single shared empty array, so that constructors without parameters format with no
     * arguments.
     */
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

    public ImException(Throwable cause, StringProvider stringProvider, String messageKey, Object... params) {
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
        // If the provider has no text for the key, the raw key is returned unformatted; for
        // example, key "err" with no entry yields "err".
        String message = stringProvider.getString(messageKey);
        if (message == null) {
            message = getMessage();
        }
        else {
            try {
                // If the text has more placeholders than params supplies, String.format throws
                // MissingFormatArgumentException, and the unformatted text is returned instead.
                message = String.format(message, params);
            } catch (MissingFormatArgumentException e) {}
        }

        return message;
    }
}
