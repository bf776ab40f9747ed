/*
 * Keeps the registered protocols and the accounts created for them, and passes every account event
 * on to its own listener lists. register adds a Protocol. addAccount then builds an account of
 * that protocol's class through reflection, injects services into it, and subscribes this object
 * to the account's contact, message, status, error and session events and to its auth callback.
 * Account events arrive in the callback methods and are forwarded to the outside listeners that
 * were added. The protocol and account lists are guarded by this object's monitor. Each listener
 * list is guarded by its own list object, so forwarding an event never holds the manager lock.
 */
package ru.ralnerel.im.impl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.im.services.AccountManager;
import ru.ralnerel.im.services.AuthCallback;
import ru.ralnerel.im.services.ContactListener;
import ru.ralnerel.im.services.ErrorListener;
import ru.ralnerel.im.services.ImGroup;
import ru.ralnerel.im.services.MessageListener;
import ru.ralnerel.im.services.SessionListener;
import ru.ralnerel.im.services.StatusListener;

public class InstantMessenger implements AccountManager, ErrorListener, StatusListener, MessageListener, ContactListener, SessionListener, AuthCallback {
    /**
     * Message keys handed to ImException together with the string provider.
     */
    public static final String ERROR_ACCOUNT_ALREADY_EXISTS = "error_account_already_exists";
    public static final String ERROR_PROTOCOL_NOT_SPECIFIED = "error_protocol_not_specified";
    public static final String ERROR_STATUSES_NOT_SPECIFIED = "error_no_statuses";

    /**
     * Outward target for requestPin and getCallbackUrl. It must be set through setAuthCallback
     * before any account triggers either, since both dereference it without a check.
     */
    private AuthCallback authCallback;

    private final List<MessageListener> messageListeners = new ArrayList<MessageListener>();
    private final List<ErrorListener> errorListeners = new ArrayList<ErrorListener>();
    private final List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    private final List<ContactListener> contactListeners = new ArrayList<ContactListener>();
    private final List<SessionListener> sessionListeners = new ArrayList<SessionListener>();

    /**
     * Both lists are guarded by this object's monitor. Protocols are matched by equals in
     * addAccount and by network id in getProtocol.
     */
    private final List<Protocol> protocols = new ArrayList<Protocol>();
    private final List<Account<?, ?, ?>> accounts = new ArrayList<Account<?, ?, ?>>();

    private AccountLogger logger;
    private PropertyProvider propertyProvider;
    private StringProvider stringProvider;

    public InstantMessenger(AccountLogger logger, PropertyProvider propertyProvider, StringProvider stringProvider) {
        this.logger = logger;
        this.propertyProvider = propertyProvider;
        this.stringProvider = stringProvider;
    }

    /**
     * Returns false, changing nothing, when a protocol with the same network id already exists.
     * Otherwise it checks the statuses and appends a new Protocol. A null or empty status array
     * raises ImException with fieldName as the message argument.
     */
    public boolean register(String networkId, Class<? extends Account<?, ?, ?>> accountClass,
                            Status[] availableStatuses, String fieldName, String fieldRegExp) throws ImException {
        if (getProtocol(networkId) != null) return false;

        if (availableStatuses == null || availableStatuses.length == 0)
            throw new ImException(stringProvider, ERROR_STATUSES_NOT_SPECIFIED, fieldName);

        synchronized (this) {
            protocols.add(new Protocol(networkId, accountClass, availableStatuses, fieldName, fieldRegExp));
            return true;
        }
    }

    public synchronized Protocol[] getAvailableProtocols() {
        return protocols.toArray(new Protocol[0]);
    }

    /**
     * Always returns a fresh array, so callers can iterate it while accounts are added or removed.
     * With onlyOnline set it keeps accounts whose status is anything but OFFLINE.
     */
    public synchronized Account<?, ?, ?>[] getAvailableAccounts(boolean onlyOnline) {
        List<Account<?, ?, ?>> res;
        if (onlyOnline) {
            res = new ArrayList<Account<?, ?, ?>>();
            for (Account<?, ?, ?> a : accounts) {
                if (a.getStatus() != Status.OFFLINE) res.add(a);
            }
        } else {
            res = accounts;
        }
        return res.toArray(new Account[0]);
    }

    public synchronized void disconnectAtNetworkLost() {
        // Only accounts that are not OFFLINE at call time get processNetworkLost.
        Account<?, ?, ?>[] accs = getAvailableAccounts(true);
        for (Account<?, ?, ?> acc : accs) {
            acc.processNetworkLost();
        }
    }

    public synchronized void reconnectAll() {
        // Every account is asked to reconnect, offline ones included.
        Account<?, ?, ?>[] accs = getAvailableAccounts(false);
        for (Account<?, ?, ?> acc : accs) {
            acc.reconnect();
        }
    }


    /**
     * Rejects, with ImException, a config whose protocol was not registered and a config equal to
     * an existing account's. Reflection failures instead surface as a RuntimeException wrapping
     * the cause.
     */
    public synchronized Account<?, ?, ?> addAccount(AccountConfig config) throws ImException {
        if (!protocols.contains(config.getProtocol()))
            throw new ImException(stringProvider, ERROR_PROTOCOL_NOT_SPECIFIED);

        for (Account p : accounts) {
            if (p.getConfig().equals(config))
                throw new ImException(stringProvider, ERROR_ACCOUNT_ALREADY_EXISTS);
        }

        Account<?, ?, ?> account;

        try {
            Class<?> clazz = config.getProtocol().getAccountClass();

            // Takes the first constructor that reflection reports, so an account class should
            // declare exactly one. Each of its parameters must be one of the three service types
            // handled below, in any order.
            Constructor<?> c = clazz.getDeclaredConstructors()[0];
            Class<?>[] argTypes = c.getParameterTypes();
            Object[] argValues = new Object[argTypes.length];
            //*** Подсовываем все те сервисы которые написали в кострукторе класса
            for (int i = 0; i < argValues.length; i++) {
                // Подставляем что хочет
                if (argTypes[i].equals(AccountLogger.class))
                    argValues[i] = logger;
                else if (argTypes[i].equals(StringProvider.class))
                    argValues[i] = stringProvider;
                else if (argTypes[i].equals(PropertyProvider.class))
                    argValues[i] = propertyProvider;
                else
                    throw new RuntimeException("Unknown service: " + argTypes[i]);
            }

            // The unknown-service RuntimeException thrown in the loop is caught by the catch below
            // and wrapped a second time.
            account = (Account<?, ?, ?>) c.newInstance(argValues);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        account.setConfig(config);
        // The manager subscribes itself to every event channel of the account; this is how events
        // reach the outside listener lists through the callback methods below.
        account.addContactListener(this);
        account.addMessageListener(this);
        account.addStatusListener(this);
        account.addErrorListener(this);
        account.addSessionListener(this);
        account.setAuthCallback(this);

        // The account is listed only after construction and wiring succeed, so an earlier failure
        // leaves accounts unchanged.
        accounts.add(account);
        return account;
    }

    /**
     * Detaches the contact, status, error and message subscriptions, forces the account offline,
     * drops it from the list, and only then notifies it through onRemoveAccount.
     */
    public synchronized void removeAccount(Account<?, ?, ?> account) {
        account.removeContactListener(this);
        account.removeStatusListener(this);
        account.removeErrorListener(this);
        account.removeMessageListener(this);

        try {
            // Both the remembered choice and the live status become OFFLINE. An ImException from
            // either is swallowed so that removal still completes.
            account.setLastDirectlyChoosedStatus(Status.OFFLINE);
            account.setStatus(Status.OFFLINE);
        } catch (ImException e) {
        }
        accounts.remove(account);

        account.onRemoveAccount();
    }

    public synchronized void unregisterAll() {
        // Works on a copy because unregister removes from protocols, which would break iteration
        // over the live list.
        List<Protocol> protocolsToRemove = new ArrayList<Protocol>(protocols);
        for (Protocol p : protocolsToRemove) {
            unregister(p);
        }
    }

    /**
     * Concatenates each account's contacts in account order, without merging duplicates across
     * accounts.
     */
    public synchronized Collection<AbstractContact<?>> getContactList() {
        Collection<AbstractContact<?>> contacts = new ArrayList<AbstractContact<?>>();

        for (Account<?, ?, ?> a : accounts) {
            Collection<? extends AbstractContact<?>> contactList = a.getContactList();
            contacts.addAll(contactList);
        }

        return contacts;
    }

    /**** Listeners ***/
    public void addContactListener(ContactListener listener) {
        // Each listener list has its own lock, the same one its callbacks hold while iterating.
        // Adding a listener twice makes it receive each event twice, and remove drops only one
        // copy.
        synchronized (contactListeners) {
            contactListeners.add(listener);
        }
    }

    public void addStatusListener(StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.add(listener);
        }
    }

    public void addMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            messageListeners.add(listener);
        }
    }

    public void addErrorListener(ErrorListener listener) {
        synchronized (errorListeners) {
            errorListeners.add(listener);
        }
    }

    public void addSessionListener(SessionListener listener) {
        synchronized (sessionListeners) {
            sessionListeners.add(listener);
        }
    }


    /**
     * Replaces any earlier callback, without taking a lock.
     */
    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    public void removeContactListener(ContactListener listener) {
        synchronized (contactListeners) {
            contactListeners.remove(listener);
        }
    }

    public void removeStatusListener(StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            messageListeners.remove(listener);
        }
    }

    public void removeErrorListener(ErrorListener listener) {
        synchronized (errorListeners) {
            errorListeners.remove(listener);
        }
    }

    public void removeSessionListener(SessionListener listener) {
        synchronized (sessionListeners) {
            sessionListeners.remove(listener);
        }
    }


    /**** Callbacks *****/
    public void onContactStatusChanged(Account<?, ?, ?> account, AbstractContact<?> contact) {
        // Listeners run on the caller's thread while the list lock is held. A listener that adds
        // or removes a listener of the same kind from inside a callback changes the list
        // mid-iteration and gets a ConcurrentModificationException. A slow listener blocks add and
        // remove on that list.
        synchronized (statusListeners) {
            for (StatusListener sl : statusListeners)
                sl.onContactStatusChanged(account, contact);
        }
    }

    /**
     * onMessageSent and onMessageReceived share messageListeners and its lock.
     */
    public void onMessageSent(Account<?, ?, ?> account, AbstractMessage<?> message) {
        synchronized (messageListeners) {
            for (MessageListener ml : messageListeners) {
                ml.onMessageSent(account, message);
            }
        }
    }

    public void onMessageReceived(Account<?, ?, ?> account, AbstractMessage<?> message) {
        synchronized (messageListeners) {
            for (MessageListener ml : messageListeners) {
                ml.onMessageReceived(account, message);
            }
        }
    }

    /**
     * All contact and group events go through the single contactListeners list.
     */
    public void onContactAdded(Account<?, ?, ?> account, AbstractContact<?> contact) {
        synchronized (contactListeners) {
            for (ContactListener cl : contactListeners)
                cl.onContactAdded(account, contact);
        }
    }

    public void onContactUpdated(Account<?, ?, ?> account, AbstractContact<?> contact) {
        synchronized (contactListeners) {
            for (ContactListener cl : contactListeners)
                cl.onContactUpdated(account, contact);
        }
    }

    public void onContactRemoved(Account<?, ?, ?> account, AbstractContact<?> contact) {
        synchronized (contactListeners) {
            for (ContactListener cl : contactListeners)
                cl.onContactRemoved(account, contact);
        }
    }

    public void onGroupAdded(Account<?, ?, ?> account, AbstractGroup group) {
        synchronized (contactListeners) {
            for (ContactListener cl : contactListeners)
                cl.onGroupAdded(account, group);
        }
    }

    public void onGroupUpdated(Account<?, ?, ?> account, AbstractGroup group) {
        synchronized (contactListeners) {
            for (ContactListener cl : contactListeners)
                cl.onGroupUpdated(account, group);
        }
    }

    public void onGroupRemoved(Account<?, ?, ?> account, AbstractGroup group) {
        synchronized (contactListeners) {
            for (ContactListener cl : contactListeners)
                cl.onGroupRemoved(account, group);
        }
    }

    /**
     * The error string and the exception are passed unchanged to each error listener.
     */
    public void onErrorDetected(Account<?, ?, ?> account, String error, Exception e) {
        synchronized (errorListeners) {
            for (ErrorListener el : errorListeners)
                el.onErrorDetected(account, error, e);
        }
    }

    public void onSessionStateChanged(Account<?, ?, ?> account) {
        synchronized (sessionListeners) {
            for (SessionListener sl : sessionListeners) {
                sl.onSessionStateChanged(account);
            }
        }
    }

    public void requestPin(String authUrl) {
        // Throws NullPointerException if no callback was set; the same holds for getCallbackUrl.
        authCallback.requestPin(authUrl);
    }

    public String getCallbackUrl() {
        return authCallback.getCallbackUrl();
    }

    /**
     * Linear search by network id that returns null when none matches; register relies on this to
     * detect duplicates.
     */
    public synchronized Protocol getProtocol(String networkId) {
        for (Protocol protocol : protocols) {
            if (protocol.getNetworkId().equals(networkId)) return protocol;
        }
        return null;
    }

    /**
     * Matches accounts by exact runtime class against the protocol's account class, so instances
     * of subclasses are not matched. Each matched account is taken offline. The finally block
     * removes it from accounts even when going offline fails, after a warning is logged. Always
     * returns true.
     */
    private synchronized boolean unregister(Protocol p) {
        protocols.remove(p);

        // Matches are collected first because removing from accounts during the scan would break
        // the iteration.
        List<Account<?, ?, ?>> accountsToRemove = new ArrayList<Account<?, ?, ?>>();
        for (Account<?, ?, ?> a : accounts) {
            if (a.getClass().equals(p.getAccountClass())) accountsToRemove.add(a);
        }

        for (Account<?, ?, ?> a : accountsToRemove) {
            try {
                a.setLastDirectlyChoosedStatus(Status.OFFLINE);
                a.setStatus(Status.OFFLINE);
            } catch (ImException e) {
                logger.warn(null, "Unable to remove account: " + a.toString(), e);
            } finally {
                accounts.remove(a);
            }
        }
        return true;
    }

    /**** Status control **/
    public Status getStatus() {
        // Holds the largest Status ordinal seen across accounts, with -1 meaning no accounts. The
        // aggregate is therefore whichever account status is declared last in Status, or OFFLINE
        // when there are no accounts. For example, accounts with ordinals 1 and 3 give
        // Status.values()[3].
        int m = -1;
        synchronized (this) {
            for (Account<?, ?, ?> a : accounts) {
                int ordinal = a.getStatus().ordinal();
                if (m == -1 || ordinal > m) m = a.getStatus().ordinal();
            }
        }
        return m == -1 ? Status.OFFLINE : Status.values()[m];
    }

    /**
     * Each account gets the requested status mapped through getNearestStatus onto what its
     * protocol supports. An ImException from one account is ignored, so the others still change.
     */
    public synchronized void setStatus(Status status) {
        for (Account<?, ?, ?> a : accounts) {
            Status[] validStatuses = a.getConfig().getProtocol().getAvailableStatuses();
            try {
                a.setStatus(getNearestStatus(status, a.getStatus(), validStatuses));
            } catch (ImException e) {
                // Do nothing atm
            }
        }
    }

    /**
     * Passes the status to every account as is, without the mapping that setStatus applies.
     */
    public synchronized void setLastDirectlyChoosedStatus(Status status) {
        for (Account<?, ?, ?> a : accounts) {
            a.setLastDirectlyChoosedStatus(status);
        }
    }

    /**
     * Builds one ImGroup per distinct name across accounts, comparing names exactly; the first
     * group seen with a name decides the dummy flag. Dummy groups are skipped unless showDummy is
     * true. For example, two accounts that each have Friends, plus one dummy group, give a single
     * Friends entry, and the dummy group appears only when showDummy is set.
     */
    public synchronized List<ImGroup> getUniqueGroups(boolean showDummy) {
        List<ImGroup> result = new ArrayList<ImGroup>();
        for (Account<?, ?, ?> a : accounts) {
            Collection<? extends AbstractGroup> groups = a.getGroupList();
            for (AbstractGroup g : groups) {
                if (g.isDummy() && !showDummy) continue;

                String name = g.getName();
                ImGroup imGroup = null;
                for (ImGroup gg : result) {
                    if (gg.getName().equals(name)) {
                        imGroup = gg;
                        break;
                    }
                }
                if (imGroup == null) {
                    ImGroup imGroup1 = new ImGroup(g.isDummy());
                    imGroup1.setName(name);
                    result.add(imGroup1);
                }
            }
        }
        return result;
    }

    /**
     * Includes contacts from every account that has a group of that name.
     */
    public List<AbstractContact<?>> getContactsByGroup(String groupName) {
        List<AbstractContact<?>> result = new ArrayList<AbstractContact<?>>();
        synchronized (this) {
            for (Account<?, ?, ?> a : accounts) {
                Collection<? extends AbstractContact<?>> contacts = a.getContactsByGroup(groupName);
                result.addAll(contacts);
            }
        }
        return result;
    }

    /**
     * Accounts that return null for the name are skipped, so the list holds at most one group per
     * account.
     */
    public List<AbstractGroup> getGroupsByName(String groupName) {
        List<AbstractGroup> res = new ArrayList<AbstractGroup>();
        synchronized (this) {
            for (Account<?, ?, ?> a : accounts) {
                AbstractGroup g = a.getGroupByName(groupName, false);
                if (g != null)
                    res.add(g);
            }
        }
        return res;
    }


    /**
     * Returns current unchanged if the protocol supports it. A change to OFFLINE from a status
     * that is not OFFLINE stays OFFLINE. Otherwise possible is scanned in order: OCCUPIED maps to
     * DO_NOT_DISTURB, and OCCUPIED, DO_NOT_DISTURB or AWAY map to NOT_AVAILABLE, whichever
     * supported status comes first. Anything else becomes ONLINE. Example: OCCUPIED with possible
     * ONLINE, NOT_AVAILABLE, DO_NOT_DISTURB gives NOT_AVAILABLE, because it comes before
     * DO_NOT_DISTURB in the array.
     */
    private Status getNearestStatus(Status current, Status old, Status[] possible) {
        for (Status vs : possible) {
            if (current == vs) return current;
        }
        if (!old.equals(Status.OFFLINE) && current.equals(Status.OFFLINE)) return Status.OFFLINE;
        else {
            for (Status vs : possible) {
                if (vs.equals(Status.DO_NOT_DISTURB)
                        && current.equals(Status.OCCUPIED))
                    return Status.DO_NOT_DISTURB;
                if (vs.equals(Status.NOT_AVAILABLE)
                        && (current.equals(Status.OCCUPIED)
                        || current.equals(Status.DO_NOT_DISTURB)
                        || current.equals(Status.AWAY)))
                    return Status.NOT_AVAILABLE;
            }
            return Status.ONLINE;
        }
    }
}
