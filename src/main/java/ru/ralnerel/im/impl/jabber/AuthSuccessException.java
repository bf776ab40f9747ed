/*
 * Thrown when a stream/success element ends during authentication; as a SAXException, it stops the
 * current parse.
 */
package ru.ralnerel.im.impl.jabber;

public class AuthSuccessException extends XmlStreamException {
	private static final long serialVersionUID = 3891417995207222530L;
}
