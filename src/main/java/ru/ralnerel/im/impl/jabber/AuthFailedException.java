/*
 * Thrown by the stream handler when a stream/failure element ends during authentication, which
 * stops the current parse.
 */
package ru.ralnerel.im.impl.jabber;

public class AuthFailedException extends XmlStreamException {
	private static final long serialVersionUID = 9153928220791565888L;
}
