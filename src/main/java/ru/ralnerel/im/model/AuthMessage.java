/*
 * An authorisation message. Besides the sender, recipient, body and date it inherits, it records
 * whether it is a request or a reply, whether access was granted and whether it has been answered.
 */
package ru.ralnerel.im.model;

/**
 * An authorisation request, or the reply to one.
 */
public class AuthMessage<C extends AbstractContact<?>> extends AbstractMessage<C> {
	public enum Type {
		REQUEST, REPLY
	}

	private Type type;
	private boolean granted;
	private boolean replied;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isGranted() {
		return granted;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}

	public boolean isReplied() {
		return replied;
	}

	public void setReplied(boolean replied) {
		this.replied = replied;
	}
}
