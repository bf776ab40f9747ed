/*
 * Tests the InstantMessenger core with Echo accounts: each test gets a fresh Harness with echo
 * registered, and accounts are added by login with no password. The tests check the exact event
 * order while going online, Echo replies, refusal when offline, a listener added while the session
 * thread is dispatching, the global status over all accounts, refused duplicates, removal and
 * group merging. Waiting is done through Harness.await() and awaitEvent(), which fail after ten
 * seconds.
 */
package ru.ralnerel.im.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.impl.echo.EchoAccount;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

@RunWith(RobolectricTestRunner.class)
public class InstantMessengerTest {
	private Harness h;

	@Before
	public void setUp() throws Exception {
		h = new Harness();
		// register returns true when the protocol is accepted.
		assertTrue(h.im.register("echo", EchoAccount.class, new Status[] { Status.ONLINE, Status.OFFLINE }, "Echo", ""));
	}

	private Account<?, ?, ?> add(String login) throws ImException {
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(h.im.getProtocol("echo"));
		cfg.setLogin(login);
		return h.im.addAccount(cfg);
	}

	private static void awaitState(final Account<?, ?, ?> a, final int state) throws Exception {
		// Polls until the account reaches the state or ten seconds pass, then fails.
		Harness.await(new Callable<Boolean>() {
			public Boolean call() {
				return a.getAccountState() == state;
			}
		});
	}

	@Test
	public void echoAccountGoesOnlineAnswersEachMessageAndRefusesWhenOffline() throws Exception {
		Account<?, ?, ?> a = add("me");
		h.im.setStatus(Status.ONLINE);
		awaitState(a, 3);
		// Going online yields session state 1, the dummy group, the Echo contact and its status,
		// state 3 and finally the account's own status, in that order.
		assertEquals(Arrays.asList("me session 1", "me group+ No group", "me contact+ echoUid",
				"me status echoUid ONLINE", "me session 3", "me status me ONLINE"), h.take());

		a.sendMessage("echoUid", "hello");
		h.awaitEvent("me received echoUid hello");
		a.sendMessage("echoUid", "again");
		h.awaitEvent("me received echoUid again");
		// Each reply is recorded right after the message that was sent.
		assertEquals(Arrays.asList("me sent echoUid hello", "me received echoUid hello", "me sent echoUid again",
				"me received echoUid again"), h.take());

		h.im.setStatus(Status.OFFLINE);
		// Going offline takes effect at once: the state is already 0 when setStatus returns.
		assertEquals(0, a.getAccountState());
		assertEquals(Status.OFFLINE, a.getStatus());
		try {
			a.sendMessage("echoUid", "late");
			fail();
		} catch (ImException e) {
			// Sending while offline throws an ImException whose message is the string key
			// error_not_online.
			assertEquals("error_not_online", e.getMessage());
		}
	}

	@Test
	public void aListenerAddedWhileTheSessionDispatchesLeavesTheSessionRunning() throws Exception {
		Account<?, ?, ?> a = add("me");
		final CountDownLatch inside = new CountDownLatch(1), added = new CountDownLatch(1);
		// This listener signals that it is running on the session thread, then blocks there until
		// the test has added a second listener.
		a.addContactListener(new Harness() {
			public void onContactAdded(Account<?, ?, ?> account, AbstractContact<?> c) {
				inside.countDown();
				try {
					added.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		a.setStatus(Status.ONLINE);
		// Waits until the session thread is inside the loop over listeners.
		assertTrue(inside.await(10, TimeUnit.SECONDS));
		// a screen on the UI thread, while the session thread is in the loop over the listeners
		a.addContactListener(new Harness());
		added.countDown();
		// The session still has to reach state 3 after the new listener is added mid-dispatch.
		awaitState(a, 3);
	}

	@Test
	public void globalStatusIsTheLeastAvailableAccountStatus() throws Exception {
		assertEquals(Status.OFFLINE, h.im.getStatus());
		Account<?, ?, ?> a = add("a");
		Account<?, ?, ?> b = add("b");
		a.setStatus(Status.ONLINE);
		awaitState(a, 3);
		// The global status stays OFFLINE while any account is offline.
		assertEquals(Status.OFFLINE, h.im.getStatus());
		// With true the messenger returns only the one account that is online.
		assertEquals(1, h.im.getAvailableAccounts(true).length);
		b.setStatus(Status.ONLINE);
		awaitState(b, 3);
		assertEquals(Status.ONLINE, h.im.getStatus());
	}

	@Test
	public void duplicateOrUnregisteredAccountIsRefused() throws Exception {
		add("me");
		try {
			// A second account with the same protocol and login is refused.
			add("me");
			fail();
		} catch (ImException e) {
			assertEquals("error_account_already_exists", e.getMessage());
		}
		AccountConfig other = new AccountConfig();
		other.setLogin("x");
		try {
			// A config with no protocol is refused as well.
			h.im.addAccount(other);
			fail();
		} catch (ImException e) {
			assertEquals("error_protocol_not_specified", e.getMessage());
		}
		// Neither refused account was kept, so only the first remains.
		assertEquals(1, h.im.getAvailableAccounts(false).length);
	}

	@Test
	public void removedAccountStaysOffline() throws Exception {
		Account<?, ?, ?> a = add("me");
		// The account is marked as one the user chose to have online.
		a.setLastDirectlyChoosedStatus(Status.ONLINE);
		a.setStatus(Status.ONLINE);
		awaitState(a, 3);
		h.im.removeAccount(a);
		// Gives the removed account time to come back online if it would, before checking that it
		// has not.
		Thread.sleep(700);
		assertEquals(0, a.getAccountState());
		assertEquals(0, h.im.getAvailableAccounts(false).length);
	}

	@Test
	public void groupsOfTheSameNameMergeOverAccounts() throws Exception {
		Account<?, ?, ?> a = add("a");
		Account<?, ?, ?> b = add("b");
		h.im.setStatus(Status.ONLINE);
		awaitState(a, 3);
		awaitState(b, 3);
		// With false the dummy group is left out, so no groups remain; with true the merged No
		// group is the only one.
		assertEquals(0, h.im.getUniqueGroups(false).size());
		assertEquals(1, h.im.getUniqueGroups(true).size());
		assertTrue(h.im.getUniqueGroups(true).get(0).isDummy());
		// Both accounts' No group groups merge into one, holding the two Echo contacts, which are
		// online.
		assertEquals(2, h.im.getContactsByGroup("No group").size());
		assertEquals(2, h.im.getGroupsByName("No group").size());
		assertEquals(Status.ONLINE, h.im.getContactsByGroup("No group").get(0).getStatus());
	}
}
