/*
 * A contact type with a nullable Long id and its accessors, restricted to GroupEntity groups.
 */
package ru.ralnerel.im.impl;

import ru.ralnerel.im.model.AbstractContact;

public abstract class ContactEntity<Group extends GroupEntity> extends AbstractContact<Group> {

	private Long contactId;

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public Long getContactId() {
		return contactId;
	}
}
