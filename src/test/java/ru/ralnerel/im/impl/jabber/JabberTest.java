/*
 * Runs the Jabber account against local servers that a script prepares once for the class, using
 * the shared Harness for the messenger, preferences and recorded events. The Harness subclass
 * keeps auth_ keys as their own text and records warnings as events, so tests can wait on server
 * answers no action claims. online registers a network name and logs in, and befriend makes two
 * accounts mutual contacts. Each test uses its own network names, all mapped to JabberAccount, and
 * the messenger goes offline after each one.
 */
package ru.ralnerel.im.impl.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.source_code.base64Coder.Base64Coder;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.impl.Harness;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

/** The Jabber family against the local prosody and dnsmasq (stubs/prosody), two accounts at once. */
@RunWith(RobolectricTestRunner.class)
public class JabberTest {
	/**
	 * No INVISIBLE here, so presence tests loop only over these statuses.
	 */
	private static final Status[] ALL = { Status.FREE_FOR_CHAT, Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY,
			Status.NOT_AVAILABLE, Status.OFFLINE };
	private final Harness h = new Harness() {
		public String getString(String name) {
			// Auth texts keep their keys, so events read as auth_request, auth_granted or
			// auth_declined.
			return name.startsWith("auth_") ? name : super.getString(name);
		}

		// Synchronized on the harness, as are the other writers of events.
		public synchronized void warn(Account<?, ?, ?> a, String m) {
			events.add(a.getConfig().getLogin() + " warn " + m);
		}
	};

	@BeforeClass
	public static void servers() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore");
		// setup.sh gets the JVM's trust store path, or an empty string when none is set, and the
		// class waits for the script to finish before any test runs.
		new ProcessBuilder("stubs/prosody/setup.sh", "-r", store == null ? "" : store).inheritIO().start().waitFor();
	}

	@After
	public void offline() throws Exception {
		h.im.setStatus(Status.OFFLINE);
	}

	/** Registers the networks as QipService does, and logs the account in. */
	private Account<?, ?, ?> online(String network, String login, String password) throws Exception {
		h.im.register(network, JabberAccount.class, ALL, network, "");
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(h.im.getProtocol(network));
		cfg.setLogin(login);
		cfg.setPassword(password);
		Account<?, ?, ?> a = h.im.addAccount(cfg);
		// No wait here, so the wrong-password test can watch the failure events instead of a
		// login.
		a.setStatus(Status.ONLINE);
		return a;
	}

	private Account<?, ?, ?> online(String network, String login) throws Exception {
		final Account<?, ?, ?> a = online(network, login, "secret");
		Harness.await(new Callable<Boolean>() {
			public Boolean call() {
				// State 3 is taken as logged in, the same value the other tests check.
				return a.getAccountState() == 3;
			}
		});
		return a;
	}

	/** a adds b to a group, asks b for authorisation, b grants it and asks back, a grants. */
	private void befriend(Account<?, ?, ?> a, Account<?, ?, ?> b) throws Exception {
		String au = a.getConfig().getLogin(), bu = b.getConfig().getLogin();
		a.addGroup("Friends");
		a.addContact(bu, "Friends");
		// The contact must exist on a's side before the request, so the request refers to a listed
		// contact.
		h.awaitEvent(au + " contact+ " + bu);
		a.sendAuthRequest(bu);
		h.awaitEvent(bu + " received " + au + " auth_request");
		b.sendAuthReply(au, true);
		// b's grant is followed by b's own request back, and both must reach a before a replies.
		h.awaitEvent(au + " received " + bu + " auth_granted");
		h.awaitEvent(au + " received " + bu + " auth_request");
		a.sendAuthReply(bu, true);
		h.awaitEvent(bu + " received " + au + " auth_granted");
	}

	@Test
	public void logsInThroughSrvRecordAndOut() throws Exception {
		h.prefs.put(JabberAccount.PREF_DNS_USE_SYSTEM, false);
		h.prefs.put(JabberAccount.PREF_DNS_CUSTOM, "127.0.0.1");
		Account<?, ?, ?> wrong = online("jabber", "alice@jabber.test", "wrong");
		h.awaitEvent("alice@jabber.test error error_auth_failed");
		// After the failure the session falls back to 0, so the same account can be tried again.
		h.awaitEvent("alice@jabber.test session 0");
		// Only the password changes; the account object is reused for the successful login.
		wrong.getConfig().setPassword("secret");
		wrong.setStatus(Status.ONLINE);
		h.awaitEvent("alice@jabber.test session 3");
		Account<?, ?, ?> b = online("jabber", "bob@jabber.test");
		assertEquals(Status.ONLINE, b.getStatus());
		wrong.setStatus(Status.OFFLINE);
		// No wait is needed: the assertion reads state 0 right after setStatus returns.
		assertEquals(0, wrong.getAccountState());
		assertEquals(3, b.getAccountState());
	}

	@Test
	public void rosterArrivesAndPresenceGoesBothWaysInEveryStatus() throws Exception {
		Account<?, ?, ?> a = online("qip", "alice@ralnerel.ru");
		Account<?, ?, ?> b = online("qip", "bob@ralnerel.ru");
		befriend(a, b);
		a.setStatus(Status.OFFLINE);
		// the session thread ends when its socket is closed; a new session needs its parser
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Session (alice@ralnerel.ru)"))
				t.join(5000);
		h.take();
		a.setStatus(Status.ONLINE);
		// Bob's presence must be heard again after the relogin, and his group must still be
		// Friends.
		h.awaitEvent("alice@ralnerel.ru status bob@ralnerel.ru ONLINE");
		assertEquals("Friends", a.getContactByUid("bob@ralnerel.ru").getGroup().getName());
		for (Status s : new Status[] { Status.AWAY, Status.FREE_FOR_CHAT, Status.NOT_AVAILABLE, Status.DO_NOT_DISTURB,
				Status.ONLINE }) {
			h.take();
			a.setStatus(s);
			// Each status is checked from Alice to Bob first, then from Bob to Alice.
			h.awaitEvent("bob@ralnerel.ru status alice@ralnerel.ru " + s);
			b.setStatus(s);
			h.awaitEvent("alice@ralnerel.ru status bob@ralnerel.ru " + s);
		}
		// The events are the failure message, so an unknown status shows what was received.
		assertFalse(h.events.toString(), h.events.toString().contains("Unknown status"));
		b.setStatus(Status.OFFLINE);
		h.awaitEvent("alice@ralnerel.ru status bob@ralnerel.ru OFFLINE");
	}

	@Test
	public void messagesGoBothWaysEscaped() throws Exception {
		// Bob first: a message to a user whose presence the server has not yet taken is refused
		// (nothing keeps it offline here), and Alice's whole login comes after Bob's presence.
		Account<?, ?, ?> b = online("yandex", "bob@ya.ru");
		Account<?, ?, ?> a = online("yandex", "alice@ya.ru");
		// Markup, an ampersand, both quote kinds, Cyrillic and the literal text &lt; must arrive
		// exactly as sent, with &lt; still four characters and not turned into <.
		a.sendMessage("bob@ya.ru", "<b>Tom & \"Jerry\"</b> 'ок' &lt;");
		h.awaitEvent("bob@ya.ru received alice@ya.ru <b>Tom & \"Jerry\"</b> 'ок' &lt;");
		b.sendMessage("alice@ya.ru", "a < b > c");
		h.awaitEvent("alice@ya.ru received bob@ya.ru a < b > c");
	}

	@Test
	public void contactsAndGroupsAreAddedRenamedMovedAndRemoved() throws Exception {
		Account<?, ?, ?> a = online("livejournal", "alice@livejournal.com");
		online("livejournal", "bob@livejournal.com");
		String bob = "bob@livejournal.com";
		a.addGroup("Work");
		h.awaitEvent("alice@livejournal.com group+ Work");
		a.addContact(bob, "Work");
		h.awaitEvent("alice@livejournal.com contact+ " + bob);
		// The rename must be confirmed as a contact~ event before the screen name is read.
		a.updateContact(bob, "Bobby");
		h.awaitEvent("alice@livejournal.com contact~ " + bob);
		assertEquals("Bobby", a.getContactByUid(bob).getScreenName());
		a.addGroup("Home");
		h.take();
		// Moving between groups is also reported as contact~, not as a remove and an add.
		a.moveToGroup(bob, "Home");
		h.awaitEvent("alice@livejournal.com contact~ " + bob);
		assertEquals("Home", a.getContactByUid(bob).getGroup().getName());
		a.updateGroup("Home", "House");
		h.awaitEvent("alice@livejournal.com group~ House");
		a.removeContact(bob);
		h.awaitEvent("alice@livejournal.com contact- " + bob);
		Thread.sleep(300); // the server's roster push follows its result
		assertNull(a.getContactByUid(bob));
		a.removeGroup("House");
		h.awaitEvent("alice@livejournal.com group- House");
	}

	@Test
	public void anAddedContactTakesTheFullNameOfItsVcardAndOnlyItsOwn() throws Exception {
		h.prefs.put(JabberAccount.PREF_DNS_USE_SYSTEM, false);
		h.prefs.put(JabberAccount.PREF_DNS_CUSTOM, "127.0.0.1");
		Account<?, ?, ?> a = online("jabber", "alice@jabber.test");
		// Bob's vCard has a full name, Bob on ya.ru's has none
		String id = ((JabberAccount) online("jabber", "bob@jabber.test")).writeSet(
				"<vCard xmlns='vcard-temp'><FN>Bob Brown</FN></vCard>");
		h.awaitEvent("bob@jabber.test warn No corresponding action for server response (request id = " + id + ")");
		id = ((JabberAccount) online("yandex", "bob@ya.ru")).writeSet(
				"<vCard xmlns='vcard-temp'><NICKNAME>bob</NICKNAME></vCard>");
		h.awaitEvent("bob@ya.ru warn No corresponding action for server response (request id = " + id + ")");
		a.addGroup("Friends");
		a.addContact("bob@jabber.test", "Friends");
		// The add is followed by a contact~ once Bob's vCard full name has been applied.
		h.awaitEvent("alice@jabber.test contact~ bob@jabber.test");
		assertEquals("Bob Brown", a.getContactByUid("bob@jabber.test").getScreenName());
		a.addContact("bob@ya.ru", "Friends");
		h.awaitEvent("alice@jabber.test contact~ bob@ya.ru");
		// This vCard has only a nickname and no full name, so the screen name stays the bare
		// address.
		assertEquals("bob@ya.ru", a.getContactByUid("bob@ya.ru").getScreenName());
	}

	@Test
	public void authorisationRequestDeclineAndGrantReachTheOtherSide() throws Exception {
		Account<?, ?, ?> a = online("gtalk", "alice@gmail.com");
		Account<?, ?, ?> b = online("gtalk", "bob@gmail.com");
		// b starts the friendship here, so a's later decline goes against a subscription that was
		// already granted.
		befriend(b, a);
		a.sendAuthReply("bob@gmail.com", false);
		h.awaitEvent("bob@gmail.com received alice@gmail.com auth_declined");
	}

	@Test
	public void challengeValuesKeepTheirEqualSignsAndMayBeEmpty() throws Exception {
		h.im.register("jabber", JabberAccount.class, ALL, "jabber", "");
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(h.im.getProtocol("jabber"));
		cfg.setLogin("alice@jabber.test");
		JabberAccount a = (JabberAccount) h.im.addAccount(cfg);
		// The value is base64-encoded before readChallenge, since readChallenge takes it in that
		// form.
		Map<String, String> c = a.readChallenge(
				Base64Coder.encodeString("realm=\"jabber.test\",nonce=\"MTIz==\",authzid=,charset=utf-8"));
		// Splitting only at the first = keeps the trailing == of the quoted nonce.
		assertEquals("MTIz==", c.get("nonce"));
		// A key with nothing after = maps to the empty string, not to null.
		assertEquals("", c.get("authzid"));
		assertEquals("utf-8", c.get("charset"));
	}

	@Test
	public void keepAlivePingsTheServerWhileOnline() throws Exception {
		h.prefs.put(JabberAccount.PREF_DNS_USE_SYSTEM, false);
		h.prefs.put(JabberAccount.PREF_DNS_CUSTOM, "127.0.0.1");
		Account<?, ?, ?> a = online("jabber", "alice@jabber.test");
		online("jabber", "bob@jabber.test");
		java.lang.reflect.Field timer = JabberAccount.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// A timer is set once the login has completed.
		assertNotNull(timer.get(a));
		// the keep-alive task is due every 60 s: run it now
		java.lang.reflect.Constructor<?> task = Class.forName(JabberAccount.class.getName() + "$1")
				.getDeclaredConstructor(JabberAccount.class);
		task.setAccessible(true);
		((Runnable) task.newInstance(a)).run();
		// The ping's answer has no matching action, so its warning with id get_4 shows the ping
		// reached the server and was answered.
		h.awaitEvent("alice@jabber.test warn No corresponding action for server response (request id = get_4)");
	}
}
