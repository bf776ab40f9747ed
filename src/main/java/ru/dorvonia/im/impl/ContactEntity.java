/*
 * Contact base type that adds a nullable Long identifier, which is set and read independently of
 * the contact's other fields.
 */
package ru.dorvonia.im.impl;

import ru.dorvonia.im.model.AbstractContact;

/**
 * Contact entity with an identifier.
 */
public abstract class ContactEntity<Group extends GroupEntity> extends AbstractContact<Group> {

    private Long contactId;

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Long getContactId() {
        return contactId;
    }

}
