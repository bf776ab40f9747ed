package ru.ralnerel.im.impl.jabber;

import org.xml.sax.SAXException;

public class XmlStreamException extends SAXException {
	private static final long serialVersionUID = 3891417995207222530L;

	/**
	 * Creates empty exception.
	 */
	public XmlStreamException() {}

	/**
	 * Creates exception with the given inner exception.
	 * 
	 * @param e
	 *            An inner exception.
	 */
	public XmlStreamException(Exception e) {
		super(e);
	}

	/**
	 * Creates exception with the given message.
	 * 
	 * @param message
	 *            Text message describing an exception.
	 */
	public XmlStreamException(String message) {
		super(message);
	}

	/**
	 * Creates exception with the given message and the given inner exception.
	 *
	 * @param message Text message describing an exception
	 * @param e Inner exception
	 */
	public XmlStreamException(String message, Exception e) {
		super(message, e);
	}
}
