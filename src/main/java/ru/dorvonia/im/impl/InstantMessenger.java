/*
 * Gathers all registered protocols and accounts behind one AccountManager. Protocols are
 * registered first, and addAccount accepts only configs whose protocol is registered. It builds
 * the account by reflection and subscribes this object to its events, which are passed on to the
 * listeners registered here. Queries such as the contact list, groups and overall status combine
 * results across all accounts under this object's lock. Unregistering a protocol takes its
 * accounts offline and drops them.
 */
package ru.dorvonia.im.impl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.dorvonia.im.AccountConfig;
import ru.dorvonia.im.ImException;
import ru.dorvonia.im.PropertyProvider;
import ru.dorvonia.im.Protocol;
import ru.dorvonia.im.StringProvider;
import ru.dorvonia.im.impl.twitter.TwitterAccount;
import ru.dorvonia.im.model.AbstractContact;
import ru.dorvonia.im.model.AbstractGroup;
import ru.dorvonia.im.model.AbstractMessage;
import ru.dorvonia.im.model.Status;
import ru.dorvonia.im.services.Account;
import ru.dorvonia.im.services.AccountLogger;
import ru.dorvonia.im.services.AccountManager;
import ru.dorvonia.im.services.AuthCallback;
import ru.dorvonia.im.services.ContactListener;
import ru.dorvonia.im.services.ErrorListener;
import ru.dorvonia.im.services.ImGroup;
import ru.dorvonia.im.services.MessageListener;
import ru.dorvonia.im.services.SessionListener;
import ru.dorvonia.im.services.StatusListener;

public class InstantMessenger implements AccountManager, ErrorListener, StatusListener, MessageListener, ContactListener, SessionListener,
                                             AuthCallback {

    public static final String ERROR_ACCOUNT_ALREADY_EXISTS = "error_account_already_exists";
    public static final String ERROR_PROTOCOL_NOT_SPECIFIED = "error_protocol_not_specified";
    public static final String ERROR_STATUSES_NOT_SPECIFIED = "error_no_statuses";

    /**
     * Filled by the add and remove listener methods below; each incoming account event is
     * forwarded to every entry in registration order.
     */
    private final List<MessageListener> messageListeners = new ArrayList<>();
    private final List<ErrorListener> errorListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private final List<ContactListener> contactListeners = new ArrayList<>();
    private final List<SessionListener> sessionListeners = new ArrayList<>();

    private final List<Protocol> protocols = new ArrayList<>();
    /**
     * Accounts created by addAccount, in creation order; every method that reads or changes this
     * list holds this object's lock.
     */
    private final List<Account<?, ?, ?>> accounts = new ArrayList<>();

    private AccountLogger logger;
    private PropertyProvider propertyProvider;
    private StringProvider stringProvider;
    private AuthCallback authCallback;

    public InstantMessenger(AccountLogger logger, PropertyProvider propertyProvider, StringProvider stringProvider) {
        this.logger = logger;
        this.propertyProvider = propertyProvider;
        this.stringProvider = stringProvider;
    }

    @Override
    public boolean register(String networkId, Class<? extends Account<?, ?, ?>> accountClass, Status[] statuses,
                            String name, String uidTest) throws ImException {
        // A networkId that is already registered is reported by returning false, not by throwing;
        // the statuses check runs only for new ids.
        if (getProtocol(networkId) != null)
            return false;

        if (statuses == null || statuses.length == 0)
            throw new ImException(stringProvider, ERROR_STATUSES_NOT_SPECIFIED, name);

        synchronized (this) {
            protocols.add(new Protocol(networkId, accountClass, statuses, name, uidTest));
        }

        return true;
    }

    /**
     * The result is the account status with the highest ordinal; with no accounts m stays -1 and
     * OFFLINE is returned. For example, accounts at ordinals 1 and 3 give Status.values()[3].
     */
    @Override
    public Status getStatus() {
        int m = -1;
        synchronized (this) {
            for (final Account<?, ?, ?> account : accounts) {
                final int ordinal = account.getStatus().ordinal();
                if (m == -1 || ordinal > m)
                    m = account.getStatus().ordinal();
            }
        }
        return m == -1 ? Status.OFFLINE : Status.values()[m];
    }

    @Override
    public synchronized void setStatus(Status status) {
        for (final Account<?, ?, ?> account : accounts) {
            // TwitterAccount instances are left out; every other account gets the requested status
            // mapped by getNearestStatus onto what its protocol supports, and a refusal from one
            // account is ignored so the rest are still updated.
            if (!(account instanceof TwitterAccount)) {
                final Status[] validStatuses = account.getConfig().getProtocol().getAvailableStatuses();
                try {
                    account.setStatus(getNearestStatus(status, account.getStatus(), validStatuses));
                } catch (ImException ex) {
                }
            }
        }
    }

    @Override
    public synchronized Protocol[] getAvailableProtocols() {
        return protocols.toArray(new Protocol[protocols.size()]);
    }

    @Override
    public synchronized Account<?, ?, ?>[] getAvailableAccounts(boolean onlyOnline) {
        // Without onlyOnline the array is built straight from accounts; with it, only accounts
        // whose status is not OFFLINE are copied. In both cases callers get a new array.
        List<Account<?, ?, ?>> res = accounts;
        if (onlyOnline) {
            res = new ArrayList<>();
            for (final Account<?, ?, ?> account : accounts) {
                if (account.getStatus() != Status.OFFLINE)
                    res.add(account);
            }
        }
        return res.toArray(new Account[res.size()]);
    }

    /**
     * Merges groups across accounts by exact name, keeping one ImGroup per name in first-seen
     * order; the dummy flag of the first group with that name decides the ImGroup's flag. Dummy
     * groups are skipped unless showDummy is true.
     */
    @Override
    public synchronized List<ImGroup> getUniqueGroups(boolean showDummy) {
        final List<ImGroup> result = new ArrayList<>();

        for (final Account<?, ?, ?> account : accounts) {
            for (final AbstractGroup g : account.getGroupList()) {
                if (g.isDummy() && !showDummy)
                    continue;

                final String name = g.getName();
                ImGroup imGroup = null;
                for (final ImGroup gg : result) {
                    if (gg.getName().equals(name)) {
                        imGroup = gg;
                        break;
                    }
                }

                if (imGroup == null) {
                    imGroup = new ImGroup(g.isDummy());
                    imGroup.setName(name);
                    result.add(imGroup);
                }
            }
        }
        return result;
    }

    /**
     * Concatenates each account's contacts for the name in account order; a contact list returned
     * by several accounts adds all of its entries, duplicates included.
     */
    @Override
    public List<AbstractContact<?>> getContactsByGroup(String groupName) {
        final List<AbstractContact<?>> result = new ArrayList<>();
        synchronized (this) {
            for (final Account<?, ?, ?> account : accounts) {
                final Collection<? extends AbstractContact<?>> contacts = account.getContactsByGroup(groupName);
                result.addAll(contacts);
            }
            return result;
        }
    }

    @Override
    public List<AbstractGroup> getGroupsByName(String groupName) {
        final List<AbstractGroup> res = new ArrayList<>();
        synchronized (this) {
            for (final Account<?, ?, ?> account : accounts) {
                // Each account contributes at most one group, so the list can hold several groups
                // with the same name.
                final AbstractGroup g = account.getGroupByName(groupName, false);
                if (g != null)
                    res.add(g);
            }
            return res;
        }
    }

    @Override
    public synchronized Account<?, ?, ?> addAccount(AccountConfig config) throws ImException {
        // The protocol must be registered here and the config must not equal one already added;
        // both checks run before anything is built.
        if (!protocols.contains(config.getProtocol()))
            throw new ImException(stringProvider, ERROR_PROTOCOL_NOT_SPECIFIED);

        for (final Account<?, ?, ?> p : accounts) {
            if (p.getConfig().equals(config))
                throw new ImException(stringProvider, ERROR_ACCOUNT_ALREADY_EXISTS);
        }

        Account<?, ?, ?> account;
        try {
            // The account class's first declared constructor is used; each parameter of type
            // AccountLogger, StringProvider or PropertyProvider gets this manager's instance, and
            // any other type aborts. Reflection errors, including that one, come out wrapped in a
            // RuntimeException rather than an ImException.
            Class<?> clazz = config.getProtocol().getAccountClass();
            Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
            Class<?> args[] = constructor.getParameterTypes();
            Object values[] = new Object[args.length];
            for (int i = 0; i < values.length; i++) {
                if (args[i].equals(AccountLogger.class))
                    values[i] = logger;
                else if (args[i].equals(StringProvider.class))
                    values[i] = stringProvider;
                else if (args[i].equals(PropertyProvider.class))
                    values[i] = propertyProvider;
                else
                    throw new RuntimeException("Unknown service: " + args[i]);
            }
            account = (Account<?, ?, ?>) constructor.newInstance(values);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // The config, the event listeners and the auth callback are all attached before the
        // account is added to accounts and returned.
        account.setConfig(config);

        account.addContactListener(this);
        account.addMessageListener(this);
        account.addStatusListener(this);
        account.addErrorListener(this);
        account.addSessionListener(this);

        account.setAuthCallback(this);

        accounts.add(account);
        return account;
    }

    @Override
    public synchronized Protocol getProtocol(String networkId) {
        for (final Protocol pi : protocols) {
            if (pi.getNetworkId().equals(networkId))
                return pi;
        }
        return null;
    }

    @Override
    public synchronized void removeAccount(Account<?, ?, ?> account) {
        account.removeContactListener(this);
        account.removeStatusListener(this);
        account.removeErrorListener(this);
        account.removeMessageListener(this);
        try {
            // Going offline is attempted, but an ImException is ignored, and the account is still
            // dropped and told through onRemoveAccount.
            account.setStatus(Status.OFFLINE);
        } catch (ImException ignored) {
        }
        accounts.remove(account);
        account.onRemoveAccount();
    }

    @Override
    public synchronized void unregisterAll() {
        // Iterates over a copy because unregister removes each protocol from protocols while the
        // loop runs.
        for (final Protocol pi : new ArrayList<>(protocols)) {
            unregister(pi);
        }
    }

    @Override
    public synchronized Collection<AbstractContact<?>> getContactList() {
        final Collection<AbstractContact<?>> contacts = new ArrayList<>();
        for (final Account<?, ?, ?> account : accounts) {
            final Collection<? extends AbstractContact<?>> contactList = account.getContactList();
            contacts.addAll(contactList);
        }
        return contacts;
    }

    @Override
    public void addContactListener(ContactListener listener) {
        contactListeners.add(listener);
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    @Override
    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    @Override
    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void removeContactListener(ContactListener listener) {
        contactListeners.remove(listener);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    @Override
    public void removeErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    @Override
    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Passes an event from any account on to this manager's status listeners; the methods below do
     * the same for messages, contacts, groups, errors and session state.
     */
    @Override
    public void onContactStatusChanged(Account<?, ?, ?> account, AbstractContact<?> contact) {
        for (final StatusListener sl : statusListeners) {
            sl.onContactStatusChanged(account, contact);
        }
    }

    @Override
    public void onMessageSent(Account<?, ?, ?> account, AbstractMessage<?> message) {
        for (final MessageListener ml : messageListeners) {
            ml.onMessageSent(account, message);
        }
    }

    @Override
    public void onMessageReceived(Account<?, ?, ?> account, AbstractMessage<?> message) {
        for (final MessageListener ml : messageListeners) {
            ml.onMessageReceived(account, message);
        }
    }

    @Override
    public void onContactAdded(Account<?, ?, ?> account, AbstractContact<?> contact) {
        for (final ContactListener cl : contactListeners) {
            cl.onContactAdded(account, contact);
        }
    }

    @Override
    public void onContactUpdated(Account<?, ?, ?> account, AbstractContact<?> contact) {
        for (final ContactListener cl : contactListeners) {
            cl.onContactUpdated(account, contact);
        }
    }

    @Override
    public void onContactRemoved(Account<?, ?, ?> account, AbstractContact<?> contact) {
        for (final ContactListener cl : contactListeners) {
            cl.onContactRemoved(account, contact);
        }
    }

    @Override
    public void onGroupAdded(Account<?, ?, ?> account, AbstractGroup group) {
        for (final ContactListener cl : contactListeners) {
            cl.onGroupAdded(account, group);
        }
    }

    @Override
    public void onGroupUpdated(Account<?, ?, ?> account, AbstractGroup group) {
        for (final ContactListener cl : contactListeners) {
            cl.onGroupUpdated(account, group);
        }
    }

    @Override
    public void onGroupRemoved(Account<?, ?, ?> account, AbstractGroup group) {
        for (final ContactListener cl : contactListeners) {
            cl.onGroupRemoved(account, group);
        }
    }

    @Override
    public void onErrorDetected(Account<?, ?, ?> account, String message, Exception exception) {
        for (final ErrorListener el : errorListeners) {
            el.onErrorDetected(account, message, exception);
        }
    }

    @Override
    public void onSessionStateChanged(Account<?, ?, ?> account) {
        for (final SessionListener sl : sessionListeners) {
            sl.onSessionStateChanged(account);
        }
    }

    /**
     * Forwards to the callback set by setAuthCallback; the field starts null, so it must be set
     * before an account asks for a PIN or a callback URL.
     */
    @Override
    public void requestPin(String authUrl) {
        authCallback.requestPin(authUrl);
    }

    @Override
    public String getCallbackUrl() {
        return authCallback.getCallbackUrl();
    }

    /**
     * Removes the protocol, then each account whose class is exactly the protocol's account class,
     * so subclasses do not match; matches are collected first so the list is not changed while it
     * is iterated. A failure to go offline is logged, and the finally still removes the account.
     * Always returns true.
     */
    private synchronized boolean unregister(Protocol protocol) {
        protocols.remove(protocol);

        final List<Account<?, ?, ?>> accountsToRemove = new ArrayList<>();
        for (final Account<?, ?, ?> account : accounts) {
            if (account.getClass().equals(protocol.getAccountClass()))
                accountsToRemove.add(account);
        }
        for (final Account<?, ?, ?> account : accountsToRemove) {
            try {
                account.setStatus(Status.OFFLINE);
            } catch (ImException ex) {
                logger.warn(null, "Unable to remove account: " + account.toString(), ex);
            } finally {
                accounts.remove(account);
            }
        }
        return true;
    }

    /**
     * Maps a requested status onto one the protocol allows, and an allowed request is returned as
     * is. Otherwise, unless an OFFLINE request comes from an account that is not offline, the
     * valid list is scanned in order: OCCUPIED may become DO_NOT_DISTURB, and OCCUPIED,
     * DO_NOT_DISTURB or AWAY may become NOT_AVAILABLE, whichever comes first; with no match the
     * result is ONLINE. For example, OCCUPIED against [ONLINE, NOT_AVAILABLE, DO_NOT_DISTURB]
     * yields NOT_AVAILABLE.
     */
    private Status getNearestStatus(Status newStatus, Status oldStatus, Status[] validStatuses) {
        for (Status vs : validStatuses) {
            if (newStatus == vs)
                return newStatus;
        }
        if (oldStatus.equals(Status.OFFLINE) || !newStatus.equals(Status.OFFLINE)) {
            for (Status vs : validStatuses) {
                if (vs.equals(Status.DO_NOT_DISTURB) && newStatus.equals(Status.OCCUPIED))
                    return Status.DO_NOT_DISTURB;
                if (vs.equals(Status.NOT_AVAILABLE) && (newStatus.equals(Status.OCCUPIED) ||
                                                                newStatus.equals(Status.DO_NOT_DISTURB) || newStatus.equals(Status.AWAY)))
                    return Status.NOT_AVAILABLE;
            }
            return Status.ONLINE;
        }
        // Reached only for an OFFLINE request that the protocol does not list, from an account
        // that is not offline.
        return Status.OFFLINE;
    }
}
