/*
 * Describes one messaging network: its id, display name, account class, selectable statuses and a
 * regular expression that user ids must match. Two instances are equal when their network ids are
 * equal, whatever their other fields hold.
 */
package ru.ralnerel.im;

import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

/**
 * этот класс определяет взаимодействие с протоколом (icq, jabber, mrim, ...).
 * Представляет всю специфическую информацию о протоколе.
 */
public class Protocol {
    private final String networkId;
    private final Class<? extends Account<?, ?, ?>> accountClass;
    private final String name;
    private final Status[] statuses;
    /**
     * The regular expression used by isUidValid; an empty string turns the check off.
     */
    private final String uidTest;

    public Protocol(String networkId, Class<? extends Account<?, ?, ?>> accountClass, Status[] statuses,
                       String name, String uidTest) {
        this.networkId = networkId;
        this.accountClass = accountClass;
        this.name = name;
        this.statuses = statuses;
        this.uidTest = uidTest;
    }

    /**
     * Getter for protocol account class.
     */
    public final Class<? extends Account<?, ?, ?>> getAccountClass() {
        return accountClass;
    }

    /**
     * Getter for protocol name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Getter for all protocol statuses, which are available to be set.
     */
    public final Status[] getAvailableStatuses() {
        // Returns a copy of the array, so callers cannot reorder or replace entries in the
        // protocol's own array.
        return statuses.clone();
    }

    @Override
    public final String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        boolean equals;
        if (other != null && other instanceof Protocol) {
            final Protocol p = (Protocol) other;
            // Only networkId takes part in equality, matching hashCode below, so protocols with
            // the same id act as one key in hash sets and maps.
            equals = networkId.equals(p.networkId);
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return networkId.hashCode();
    }

    public String getNetworkId() {
        return networkId;
    }

    public boolean isUidValid(String uid) {
        // String.matches needs the whole uid to match; for example, pattern "[0-9]+" accepts
        // "12345" but rejects "12a45".
        return uidTest.length() == 0 ? true : uid.matches(uidTest);
    }
}
