package ru.ralnerel.reborn.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.qiplib.NativeSearchInfo;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.data.Contact;

/**
 * This class is for holding search results. It stores results
 * and notifies listeners via a local broadcast that results were fetched.
 * 
 */
public class SearchResultsManager {
	
	public static final String ACTION_SEARCH_PERFORMED = SearchResultsManager.class.getCanonicalName() +
		".ACTION_SEARCH_PERFORMED";
	public static final String EXTRA_ACCOUNT_HANDLE = "account_handle";
	
	// Storage for search results for every account handle
	private SparseArray<List<Contact>> searchResultsByAccounts;
	private SparseArray<List<Contact>> tempResults;
	private SparseIntArray cancelCounter;
	
	public SearchResultsManager() {
		searchResultsByAccounts = new SparseArray<List<Contact>>();
		tempResults = new SparseArray<List<Contact>>();
		cancelCounter = new SparseIntArray();
	}
	
	/**
	 * Store next search result. To finish search call this method with
	 * an empty result.
	 * 
	 * @param accountHandle -- handle of an account where results were received.
	 * @param result -- next result to add.
	 */
	public synchronized void addSearchResult(int accountHandle, NativeSearchInfo result) {
		DebugHelper.d(getClass().getSimpleName(), "Next result");
		List<Contact> contacts = tempResults.get(accountHandle);
		if(contacts == null) {
			contacts = new ArrayList<Contact>(16);
			tempResults.put(accountHandle, contacts);
		}
		
		// If result is empty it is a signal that search is finished
		if (result.isEmpty()) {
			if (!isCanceled(accountHandle)) {
				// We need to take search temporary stored contacts and replace
				// completed search results stored for given accountHandle
				searchResultsByAccounts.put(accountHandle, contacts);
				tempResults.remove(accountHandle);
				
				broadcastResults(accountHandle);
			} else {
				DebugHelper.d(getClass().getSimpleName(), "Canceled results for " +
						Integer.toString(accountHandle));
				tempResults.remove(accountHandle);
				resumeSearch(accountHandle);
			}
		} else {
			// This result is not empty, so store it
			Contact c = result.toTemporaryContact();
			c.setAccountHandle(accountHandle);
			AccountInfo accountInfo = QipRebornApplication.getContacts().getAccountInfo(accountHandle, false);
			if (accountInfo != null)
				c.setDisplayAsType(accountInfo.getType());
			contacts.add(c);
		}
	}
	
	/**
	 * Return all stored search results for given the accountHandle.
	 * 
	 * @param accountHandle -- handle of an account which results you are interested in.
	 * @return stored results or null if there is no results.
	 */
	public synchronized List<Contact> getResults(int accountHandle) {
		List<Contact> results = searchResultsByAccounts.get(accountHandle); 
		if (results == null || results.size() == 0) {
			return null;
		}
			
		ArrayList<Contact> cloned = new ArrayList<Contact>(results.size());
		for(int i = 0; i < results.size(); i++)
			cloned.add(results.get(i));
		
		return cloned;
	}
	
	/**
	 * Check if this manager has stored results of a finished search
	 * for given account.
	 * 
	 * @param accountHandle -- handle of an account of interest.
	 * @return true if and only if results for this account were stored.
	 */
	public synchronized boolean hasResults(int accountHandle) {
		return searchResultsByAccounts.indexOfKey(accountHandle) >= 0;
	}
	
	/**
	 * Clear all results, stored for given accountHandle.
	 * 
	 * @param accountHandle -- handle of an account of interest.
	 */
	public synchronized void clearResults(int accountHandle) {
		searchResultsByAccounts.remove(accountHandle);
		tempResults.remove(accountHandle);
	}
	
	/**
	 * Mark that search results for given account are not relevant and should
	 * be discarded.
	 * 
	 * @param accountHandle -- handle of an account to discard search result.
	 */
	public synchronized void cancelSearch(int accountHandle) {
		int counter = cancelCounter.get(accountHandle, 0);
		counter++;
		cancelCounter.put(accountHandle, counter);
	}
	
	private void resumeSearch(int accountHandle) {
		int counter = cancelCounter.get(accountHandle, 0);
		if (counter > 0)
			counter--;
		cancelCounter.put(accountHandle, counter);
	}
	
	private boolean isCanceled(int accountHandle) {
		int counter = cancelCounter.get(accountHandle, 0);
		return (counter > 0);
	}
	
	private void broadcastResults(int accountHandle) {
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(QipRebornApplication.getInstance());
		Intent cast = new Intent(ACTION_SEARCH_PERFORMED);
		cast.putExtra(EXTRA_ACCOUNT_HANDLE, accountHandle);
		broadcaster.sendBroadcast(cast);
	}
}
