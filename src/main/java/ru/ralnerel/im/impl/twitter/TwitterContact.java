/*
 * Describes a Twitter contact as protocol name, screen name and last update time or "no date". It
 * adds " !!!" while auth is pending and " - not in list" when unlisted.
 */
package ru.ralnerel.im.impl.twitter;

import java.text.SimpleDateFormat;

import ru.ralnerel.im.model.AbstractContact;

public class TwitterContact extends AbstractContact<TwitterGroup> {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"HH:mm:ss dd/MM/yyyy");

	@Override
	public String toString() {
		return getAccount().getConfig().getProtocol().getName() + ": "
				+ getScreenName() + " ("
				+ (getLastModified() == null ? "no date" : DATE_FORMAT.format(getLastModified())) + ")"
				+ (isWaitingForAuth() ? " !!!" : "")
				+ (isInList() ? "" : " - not in list");
	}

}
