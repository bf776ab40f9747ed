/*
 * One message: a sender and a recipient of the same contact type C, the body text and the date.
 * Subclasses bind C to a network's contact class, and every field is a plain, unchecked value.
 */
package ru.ralnerel.im.model;

import java.util.Date;

/**
 * A message between two contacts of one account.
 */
public abstract class AbstractMessage<C extends AbstractContact<?>> {
	private C sender;
	private C recipient;
	private String body;
	private Date date;

	public C getSender() {
		return sender;
	}

	public void setSender(C sender) {
		this.sender = sender;
	}

	public C getRecipient() {
		return recipient;
	}

	public void setRecipient(C recipient) {
		this.recipient = recipient;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
