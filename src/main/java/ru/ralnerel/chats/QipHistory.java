/*
 * Keeps per-contact chat message lists in memory, capped at about CAPACITY, and can mirror each
 * list to a text file in the app's external history folder. The constructor runs initStorage,
 * which sets or clears histFolder and reloads saved files through loadHistoryFrom. put appends a
 * message, records where unread messages begin and rewrites the contact's file via saveHistoryTo.
 * getMessages returns all messages or the unread ones with recent context, then clears the unread
 * marker. histories and activeChats map a contact to the same list, the latter only for open
 * chats.
 */
package ru.ralnerel.chats;

import android.os.Environment;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.ralnerel.QipService;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.Account;

public class QipHistory {

	public static final int CAPACITY = 50;
	public static final String PREF_USE_STORAGE = "history_usestorage";
	public static final String PREF_GET_MSGS_COUNT = "history_msgcount";
	public static final String STORAGE_SUPPORTED = "storage_supported";
	private final QipService service;

	// We remember all contacts with history within one session
	private final Map<AbstractContact<?>, List<AbstractMessage<?>>> histories = new HashMap<AbstractContact<?>, List<AbstractMessage<?>>>();
	// Contacts with history and open chats
	private final Map<AbstractContact<?>, List<AbstractMessage<?>>> activeChats = new HashMap<AbstractContact<?>, List<AbstractMessage<?>>>();
	/**
	 * Absolute index into the contact's history where the last unread-only getMessages call began
	 * its unread part; it equals the history size when nothing was unread, and
	 * getFirstUnreadMsgIndex exposes it.
	 */
	private Integer firstUnreadMsgIndex;
	/**
	 * Per contact, the history index of the oldest unread message; put sets it only when absent,
	 * and getMessages removes it.
	 */
	private final Map<AbstractContact<?>, Integer> firstUnreadMsgIds = new HashMap<AbstractContact<?>, Integer>();
	/**
	 * Null whenever storage is unusable or disabled; put and isPersisted test it.
	 */
	private File histFolder;
	/**
	 * Backing file of each contact's history, taken from loaded files or given a random UUID name
	 * on first save.
	 */
	private final Map<AbstractContact<?>, File> files = new HashMap<AbstractContact<?>, File>();

	public QipHistory(QipService service) {
		this.service = service;
		initStorage(service);
	}

	@SuppressWarnings("unchecked")
	private void initStorage(QipService service) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			File extStorage = Environment.getExternalStorageDirectory();
			histFolder = new File(extStorage.getAbsolutePath()
					+ "/Android/data/" + QipService.class.getPackage().getName()
					+ "/files/history");
			// The mkdirs result is not checked; the exists test that follows covers both a
			// creation failure and an already present folder.
			histFolder.mkdirs();
			if (!histFolder.exists()) {
				service.warn(null, "History - Folder doesn't exist: "
						+ histFolder);
				histFolder = null;
				service.setBooleanPref(STORAGE_SUPPORTED, false);
				return;
			}
			service.setBooleanPref(STORAGE_SUPPORTED, true);
			// Support is recorded before the use preference is checked, so the support flag is set
			// even while storage is turned off.
			if (!service.getBooleanPref(PREF_USE_STORAGE, false)) {
				service.info(null, "History - Storage is not used");
				histFolder = null;
				return;
			}
			// Each plain file is read as one contact's history; a failure in one file is logged
			// and the remaining files still load.
			for (File source : histFolder.listFiles()) {
				if (source.isDirectory()) {
					service.warn(null, "History - External storage is not readable!");
					continue;
				}
				try {
					loadHistoryFrom(source);
				} catch (IOException e) {
					service.error(null, "History - Error loading history from " + source.getName());
				}
			}
			return;
		}
		service.warn(null, "History - External storage is not readable");
		histFolder = null;
		service.setBooleanPref(STORAGE_SUPPORTED, false);
	}

	/**
	 * File layout, matching saveHistoryTo: four header lines (account class name, account login,
	 * contact UID, contact screen name), then one line per message as "senderUid epochMillis
	 * base64Body".
	 */
	private void loadHistoryFrom(File source) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(source)));
		String accountClassname = br.readLine();
		String accountLogin = br.readLine();
		String contactUID = br.readLine();
		String contactName = br.readLine();
		Account<?, ?, ?> account = null;
		// The file binds to an account only if both the class name and the login match one from
		// getAvailableAccounts(false); otherwise the whole file is skipped.
		for (Account<?, ?, ?> acc : service.getIm().getAvailableAccounts(false)) {
			if (acc.getClass().getName().equals(accountClassname)
					&& (acc.getConfig().getLogin().equals(accountLogin))) {
				account = acc;
				break;
			}
		}
		if (account == null) {
			service.error(null, "No matching account found for " + source.toString());
			return;
		}
		String line;
		List<AbstractMessage<?>> history = new ArrayList<AbstractMessage<?>>();
		int i = 0;
		while ((line = br.readLine()) != null) {
			String[] parts = line.split(" ");
			// Base64 bodies contain no spaces, so a valid line splits into exactly three parts;
			// any other line is ignored.
			if (parts.length != 3) {
				continue;
			}
			String fromUid = parts[0];
			Date date = new Date(Long.parseLong(parts[1]));
			String text = Base64Coder.decodeString(parts[2]);
			AbstractContact<?> localUser = account.getLocalUser();
			AbstractMessage<?> hm = null;
			AbstractContact<?> contact;
			// A sender equal to the stored contact UID means an incoming message; otherwise the
			// local user is the sender.
			if (contactUID.equals(fromUid)) {
				hm = account.createMessage(contactUID, localUser.getUid(), text);
				contact = hm.getSender();
			} else {
				hm = account.createMessage(localUser.getUid(), contactUID, text);
				contact = hm.getRecipient();
			}
			hm.setDate(date);
			history.add(hm);
			i++;
			// The counter rises after each add, so reading stops once CAPACITY + 1 messages (51)
			// are in the list.
			if (i > CAPACITY) { // Chat history is limited
				break;
			}
			if (contact == null) {
				service.error(null, "No matching contact found for " + source.toString());
				return;
			}
			// Contact setup runs inside the loop, once per message line, so a file with no
			// three-part lines registers no contact; the list put into histories is the same one
			// still being filled.
			contact.setScreenName(contactName);
			service.onContactAdded(account, contact);
			if (!history.isEmpty()) {
				contact.setLastModified(history.get(history.size() - 1).getDate());
				histories.put(contact, history);
			}
			files.put(contact, source);
		}
		br.close();
	}

	public synchronized void put(AbstractContact<?> contact,
			AbstractMessage<?> message, boolean unread) {
		// Creating the history here also adds the contact to activeChats.
		List<AbstractMessage<?>> history = getHistory(contact, true);
		int size = history.size();
		// Only the first unread message since the last getMessages is recorded; its index is the
		// slot it will take, e.g. size 4 gives index 4.
		if (unread) {
			Integer firstUnreadMessageIndex = firstUnreadMsgIds.get(contact);
			if (firstUnreadMessageIndex == null) {
				firstUnreadMsgIds.put(contact, size);
				contact.setUnread(true);
			}
		}
		// Example: with 51 stored messages, the oldest is dropped and the new one added, so the
		// list stays at 51; an unread index of 51 becomes 50, still pointing at the new message.
		if (size > CAPACITY) { // Chat history is limited
			history.remove(0);
			// Only this contact's history was shifted
			Integer shiftedIndex = firstUnreadMsgIds.get(contact);
			if (shiftedIndex != null) {
				firstUnreadMsgIds.put(contact, shiftedIndex - 1);
			}
		}
		history.add(message);
		// Re-registers the chat, so a message for a closed chat reopens it.
		activeChats.put(contact, history);
		if (!service.getBooleanPref(PREF_USE_STORAGE, false)) {
			return;
		}
		String storageState = Environment.getExternalStorageState();
		// Writing needs read-write media; MEDIA_MOUNTED_READ_ONLY, which startup accepts for
		// loading, returns here.
		if (!Environment.MEDIA_MOUNTED.equals(storageState) || histFolder == null) {
			return;
		}
		File hist = files.get(contact);
		if (hist == null) {
			hist = new File(histFolder.getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".txt");
			files.put(contact, hist);
		}
		try {
			// The whole list is rewritten each time, keeping the file equal to the capped
			// in-memory history.
			saveHistoryTo(hist, contact, history);
		} catch (IOException e) {
			service.error(null, "History - Error writing history for " + contact.toString());
		}
	}

	private static void saveHistoryTo(File hist, AbstractContact<?> contact,
			List<AbstractMessage<?>> history) throws IOException {
		// Overwrites rather than appends; the header is rebuilt from the contact's current account
		// and screen name.
		FileOutputStream fos = new FileOutputStream(hist);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		bw.write(contact.getAccount().getClass().getName());
		bw.newLine();
		bw.write(contact.getAccount().getConfig().getLogin());
		bw.newLine();
		bw.write(contact.getUid());
		bw.newLine();
		bw.write(contact.getScreenName());
		bw.newLine();
		for (AbstractMessage<?> m : history) {
			bw.write(m.getSender().getUid());
			bw.write(" ");
			bw.write(Long.toString(m.getDate().getTime()));
			bw.write(" ");
			bw.write(Base64Coder.encodeString(m.getBody()));
			bw.newLine();
		}
		bw.close();
		fos.close();
	}

	public List<AbstractMessage<?>> getMessages(AbstractContact<?> contact,
			boolean onlyUnread) {
		List<AbstractMessage<?>> result = new ArrayList<AbstractMessage<?>>();
		if (contact == null) {
			return result;
		}
		// With create false, an unknown contact yields an empty result and no entry is created.
		List<AbstractMessage<?>> contactHistory = getHistory(contact, false);
		if (contactHistory == null) {
			return result;
		}
		// Example: 10 messages, unread from index 8, count 3: result starts as [8,9], j = 7, and
		// message 7 is inserted at 0, giving [7,8,9]. With no unread marker, firstUnreadMsgIndex
		// becomes 10 and the last three messages are returned.
		if (onlyUnread) {
			firstUnreadMsgIndex = firstUnreadMsgIds.get(contact);
			if (firstUnreadMsgIndex == null || firstUnreadMsgIndex < 0
					|| firstUnreadMsgIndex >= contactHistory.size()) {
				firstUnreadMsgIndex = contactHistory.size();
			} else {
				for (int i = firstUnreadMsgIndex; i < contactHistory.size(); i++) {
					result.add(contactHistory.get(i));
				}
			}
			// A non-numeric preference value makes Integer.parseInt throw NumberFormatException.
			int msgCount = Integer.parseInt(service.getStringPref(
					PREF_GET_MSGS_COUNT, "3"));
			int j = contactHistory.size() - msgCount;
			if (j < 0) {
				j = 0;
			}
			for (int i = j; i < firstUnreadMsgIndex; i++) {
				AbstractMessage<?> origMsg = contactHistory.get(i);
				// Inserting at i - j keeps the context messages in order ahead of the unread ones
				// already in result.
				result.add(i - j, origMsg);
			}
		} else {
			result.addAll(contactHistory);
		}
		// Reading in either mode marks the contact's messages as read, so the next unread put
		// records a fresh index.
		firstUnreadMsgIds.remove(contact);
		return result;
	}

	/**
	 * Returns a copy, so changes to histories after the call do not affect the returned set.
	 */
	public Set<AbstractContact<?>> getContacts() {
		Set<AbstractContact<?>> result = new HashSet<AbstractContact<?>>();
		for (AbstractContact<?> contact : histories.keySet()) {
			result.add(contact);
		}
		return result;
	}

	public Set<AbstractContact<?>> getChats() {
		Set<AbstractContact<?>> result = new HashSet<AbstractContact<?>>();
		for (AbstractContact<?> contact : activeChats.keySet()) {
			result.add(contact);
		}
		return result;
	}

	/**
	 * Only the open-chat entry goes, and the history stays for getContacts and getSize; returning
	 * right after remove stops iteration over the changed key set.
	 */
	public void closeChat(AbstractContact<?> closeContact) {
		for (AbstractContact<?> contact : activeChats.keySet()) {
			if (contact.equals(closeContact)) {
				activeChats.remove(contact);
				return;
			}
		}
	}

	public Integer getFirstUnreadMsgIndex() {
		return firstUnreadMsgIndex;
	}

	public int getSize(AbstractContact<?> contact) {
		List<AbstractMessage<?>> history = histories.get(contact);
		if (history == null) {
			return 0;
		}
		return history.size();
	}

	public AbstractMessage<?> getLastMessage(AbstractContact<?> contact) {
		List<AbstractMessage<?>> history = histories.get(contact);
		if (history == null) {
			return null;
		}
		int size = history.size();
		if (size == 0) {
			return null;
		}
		return history.get(size - 1);
	}

	public void closeAllChats() {
		activeChats.clear();
	}

	/**
	 * With create true, a new empty list is shared by histories and activeChats.
	 */
	protected List<AbstractMessage<?>> getHistory(AbstractContact<?> contact,
			boolean create) {
		List<AbstractMessage<?>> contactHistory = histories.get(contact);
		if (contactHistory == null && create) {
			contactHistory = new ArrayList<AbstractMessage<?>>();
			histories.put(contact, contactHistory);
			activeChats.put(contact, contactHistory);
		}
		return contactHistory;
	}

	/**
	 * True only if at startup the media was mounted, the folder existed and the use-storage
	 * preference was on; a later preference change does not set histFolder.
	 */
	public boolean isPersisted() {
		return histFolder != null;
	}
}
