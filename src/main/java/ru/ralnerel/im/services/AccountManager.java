/*
 * Contract for the registry of networks and their accounts. register binds a network id to an
 * account class, its statuses and a rule for the login field; accounts are then added from
 * configs. It also gives one status and contact view over all accounts, groups merged by name as
 * ImGroup, and listeners and an auth callback that apply to every account.
 * QipDao.loadAccountConfigs resolves stored network ids through getProtocol, so networks have to
 * be registered before configs are loaded.
 */
package ru.ralnerel.im.services;

import java.util.Collection;
import java.util.List;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.Status;

/**
 * The registered networks and the accounts made on them, with one set of listeners for all.
 */
public interface AccountManager {
	boolean register(String networkId, Class<? extends Account<?, ?, ?>> accountClass, Status[] availableStatuses,
			String fieldName, String fieldRegExp) throws ImException;

	void unregisterAll();

	/**
	 * QipDao treats a null result as an unknown network and skips that config.
	 */
	Protocol getProtocol(String networkId);

	Protocol[] getAvailableProtocols();

	Account<?, ?, ?>[] getAvailableAccounts(boolean onlyOnline);

	Account<?, ?, ?> addAccount(AccountConfig config) throws ImException;

	void removeAccount(Account<?, ?, ?> account);

	Status getStatus();

	void setStatus(Status status);

	void setLastDirectlyChoosedStatus(Status status);

	Collection<AbstractContact<?>> getContactList();

	/**
	 * showDummy chooses whether the merged group of contacts that belong to no group is included.
	 */
	List<ImGroup> getUniqueGroups(boolean showDummy);

	List<AbstractContact<?>> getContactsByGroup(String groupName);

	List<AbstractGroup> getGroupsByName(String groupName);

	void setAuthCallback(AuthCallback authCallback);

	void addContactListener(ContactListener listener);

	void addStatusListener(StatusListener listener);

	void addMessageListener(MessageListener listener);

	void addErrorListener(ErrorListener listener);

	void addSessionListener(SessionListener listener);

	void removeContactListener(ContactListener listener);

	void removeStatusListener(StatusListener listener);

	void removeMessageListener(MessageListener listener);

	void removeErrorListener(ErrorListener listener);

	void removeSessionListener(SessionListener listener);
}
