/*
 * Holds a snapshot of a contact with its status, screen name, last-modified time and unread flag,
 * copied once when the wrapper is built. The setters change only the wrapper's copies, so later
 * changes to the contact show up only when a caller pushes them in.
 */
package ru.ralnerel.contacts;

import java.util.Date;

import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.Status;

public class ContactWrapper{
    private AbstractContact<?> contact;

    private Status status;
    private String screenName;
    private Date lastChange;
    private boolean hasUnread;

    /**
     * A null contact throws NullPointerException at the first getter call.
     */
    public ContactWrapper(AbstractContact<?> contact){
        this.contact = contact;
        
        status = contact.getStatus();
        screenName = contact.getScreenName();
        lastChange = contact.getLastModified();
        hasUnread = contact.hasUnread();
    }


    /**
     * Replaces only the reference; the cached fields keep the values read from the previous
     * contact.
     */
    public void setContact(AbstractContact<?> contact) {
        this.contact = contact;
    }

    public AbstractContact<?> getContact() {
        return contact;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setLastChange(Date lastChange) {
        this.lastChange = lastChange;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public void setUnread(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }

    public boolean hasUnread() {
        return hasUnread;
    }

}
