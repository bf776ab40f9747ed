/*
 * State of one contact of an account: its uid and screen name, presence status, group, flags for
 * list membership, pending authorisation, own user and unread messages, the last modification date
 * and the owning account. Subclasses fix G, so getGroup returns that network's group class. The
 * fields are plain and unchecked; any agreement between them is kept by the code that sets them.
 */
package ru.ralnerel.im.model;

import java.util.Date;

import ru.ralnerel.im.services.Account;

/**
 * A contact of one account, or the account's own user when local.
 */
public abstract class AbstractContact<G extends AbstractGroup> {
	/**
	 * The contact's id on its network; QipDao keys drafts by it, together with the account's
	 * network and login.
	 */
	private String uid;
	private String screenName;
	private Status status;
	private G group;
	private boolean inList;
	private boolean waitingForAuth;
	private boolean local;
	/**
	 * Only reports the last value set; nothing here clears it.
	 */
	private boolean unread;
	private Date lastModified;
	/**
	 * QipDao.saveDraft and getDraft read this account's config, so it must be set before a draft
	 * is saved or read.
	 */
	private Account<?, ?, ?> account;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public G getGroup() {
		return group;
	}

	public void setGroup(G group) {
		this.group = group;
	}

	public boolean isInList() {
		return inList;
	}

	public void setInList(boolean inList) {
		this.inList = inList;
	}

	public boolean isWaitingForAuth() {
		return waitingForAuth;
	}

	public void setWaitingForAuth(boolean waitingForAuth) {
		this.waitingForAuth = waitingForAuth;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean hasUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Account<?, ?, ?> getAccount() {
		return account;
	}

	public void setAccount(Account<?, ?, ?> account) {
		this.account = account;
	}
}
