package ru.ralnerel.im.model;

import ru.ralnerel.im.services.Account;

/**
 * A contact group of one account. A dummy group holds the contacts that are in no group.
 */
public abstract class AbstractGroup {
	private String name;
	private boolean dummy;
	private Account<?, ?, ?> account;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDummy() {
		return dummy;
	}

	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}

	public Account<?, ?, ?> getAccount() {
		return account;
	}

	public void setAccount(Account<?, ?, ?> account) {
		this.account = account;
	}
}
