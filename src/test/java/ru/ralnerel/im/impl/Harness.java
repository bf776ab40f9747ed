/*
 * Stands in for the services that an InstantMessenger needs, with preferences kept in a map and
 * strings resolved in code, and records each listener callback as a line made of the account's
 * login, a space and the event text. Listener threads append under the harness's monitor and wake
 * any waiter; tests either block in awaitEvent() until an exact line is present or drain
 * everything heard with take(). The static await() polls any condition. Log calls are discarded.
 */
package ru.ralnerel.im.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.im.services.ContactListener;
import ru.ralnerel.im.services.ErrorListener;
import ru.ralnerel.im.services.MessageListener;
import ru.ralnerel.im.services.SessionListener;
import ru.ralnerel.im.services.StatusListener;

/**
 * The services QipService gives an InstantMessenger, kept in memory, and a listener that writes
 * each event it hears as a line, for tests of the IM layer.
 */
public class Harness implements AccountLogger, PropertyProvider, StringProvider, ContactListener, MessageListener,
		StatusListener, SessionListener, ErrorListener {
	/**
	 * Backs the preference getters and setters; a name not yet set gives the caller's default.
	 */
	public final Map<String, Object> prefs = new HashMap<String, Object>();
	/**
	 * Guarded by the harness's monitor in add(), take() and awaitEvent().
	 */
	public final List<String> events = new ArrayList<String>();
	/**
	 * The harness itself is passed for each of the three constructor arguments.
	 */
	public final InstantMessenger im = new InstantMessenger(this, this, this);

	public Harness() {
		// Registered with the messenger, so the callbacks cover every account that it holds.
		im.addContactListener(this);
		im.addMessageListener(this);
		im.addStatusListener(this);
		im.addSessionListener(this);
		im.addErrorListener(this);
	}

	public String getString(String name) {
		// Only "no_group" resolves, to the title of the dummy group; every other name gives null.
		return "no_group".equals(name) ? "No group" : null;
	}

	public boolean getBooleanPref(String name, boolean defaultValue) {
		return prefs.containsKey(name) ? (Boolean) prefs.get(name) : defaultValue;
	}

	public void setBooleanPref(String name, boolean value) {
		prefs.put(name, value);
	}

	public String getStringPref(String name, String defaultValue) {
		return prefs.containsKey(name) ? (String) prefs.get(name) : defaultValue;
	}

	public void setStringPref(String name, String value) {
		prefs.put(name, value);
	}

	private synchronized void add(Account<?, ?, ?> a, String event) {
		events.add(a.getConfig().getLogin() + " " + event);
		// Wakes awaitEvent(), which waits on the same monitor.
		notifyAll();
	}

	/** The events heard so far, and forgets them. */
	public synchronized List<String> take() {
		// Copies and clears under one lock, so no event is lost between the two steps.
		List<String> taken = new ArrayList<String>(events);
		events.clear();
		return taken;
	}

	/** Waits up to ten seconds for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after a failed check, so the condition gets a last call
		// past ten seconds before an AssertionError is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}

	/**
	 * Waits up to ten seconds for an exact line; a line heard before the call also counts until
	 * take() clears it.
	 */
	public synchronized void awaitEvent(final String event) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(event)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no event '" + event + "' in " + events);
			// wait() gives up the monitor, so listener threads can add events while the test
			// waits.
			wait(50);
		}
	}

	public void onContactAdded(Account<?, ?, ?> a, AbstractContact<?> c) {
		add(a, "contact+ " + c.getUid());
	}

	public void onContactUpdated(Account<?, ?, ?> a, AbstractContact<?> c) {
		add(a, "contact~ " + c.getUid());
	}

	public void onContactRemoved(Account<?, ?, ?> a, AbstractContact<?> c) {
		add(a, "contact- " + c.getUid());
	}

	public void onGroupAdded(Account<?, ?, ?> a, AbstractGroup g) {
		add(a, "group+ " + g.getName());
	}

	public void onGroupUpdated(Account<?, ?, ?> a, AbstractGroup g) {
		add(a, "group~ " + g.getName());
	}

	public void onGroupRemoved(Account<?, ?, ?> a, AbstractGroup g) {
		add(a, "group- " + g.getName());
	}

	public void onMessageSent(Account<?, ?, ?> a, AbstractMessage<?> m) {
		// A message without a recipient is recorded with the word null in its place.
		add(a, "sent " + (m.getRecipient() == null ? null : m.getRecipient().getUid()) + " " + m.getBody());
	}

	public void onMessageReceived(Account<?, ?, ?> a, AbstractMessage<?> m) {
		add(a, "received " + m.getSender().getUid() + " " + m.getBody());
	}

	public void onContactStatusChanged(Account<?, ?, ?> a, AbstractContact<?> c) {
		add(a, "status " + c.getUid() + " " + c.getStatus());
	}

	public void onSessionStateChanged(Account<?, ?, ?> a) {
		add(a, "session " + a.getAccountState());
	}

	public void onErrorDetected(Account<?, ?, ?> a, String error, Exception e) {
		add(a, "error " + error);
	}

	/**
	 * Log calls do nothing, so the events list only ever holds listener callbacks.
	 */
	public void error(Account<?, ?, ?> a, String m) {
	}

	public void error(Account<?, ?, ?> a, String m, Throwable t) {
	}

	public void warn(Account<?, ?, ?> a, String m) {
	}

	public void warn(Account<?, ?, ?> a, String m, Throwable t) {
	}

	public void info(Account<?, ?, ?> a, String m) {
	}

	public void info(Account<?, ?, ?> a, String m, Throwable t) {
	}
}
