/*
 * Drives the ICQ account end to end against a stub server started fresh for each test, and
 * unit-checks the OSCAR framing classes on hand-built byte arrays. setUp seeds three accounts and
 * their contact lists on the server, then builds an InstantMessenger whose listeners append plain
 * text lines to the shared heard list. Tests either wait for such a line with awaitHeard, which
 * also consumes it, or poll account state with await. The helpers account, online and offline
 * create an account and move it between state 3, treated here as logged in, and state 0.
 */
package ru.ralnerel.im.impl.icq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.impl.InstantMessenger;
import ru.ralnerel.im.impl.icq.oscar.DisconnectUnit;
import ru.ralnerel.im.impl.icq.oscar.FlapUnit;
import ru.ralnerel.im.impl.icq.oscar.KeepAliveUnit;
import ru.ralnerel.im.impl.icq.oscar.SnacUnit;
import ru.ralnerel.im.impl.icq.oscar.SsiItem;
import ru.ralnerel.im.impl.icq.oscar.SsiResultUnit;
import ru.ralnerel.im.impl.icq.oscar.Tlv;
import ru.ralnerel.im.impl.icq.oscar.UserInfoUnit;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.im.services.ContactListener;
import ru.ralnerel.im.services.MessageListener;
import stubs.IcqServer;

@RunWith(RobolectricTestRunner.class)
public class IcqTest {
	private IcqServer server;
	private InstantMessenger im;
	/**
	 * Lines recorded by the listeners; every read and write goes through this object's monitor, in
	 * hear and inside awaitHeard.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = IcqServer.start();
		server.addAccount("1001", "pa", "Alice");
		server.addAccount("1002", "pb", "Bob");
		server.addAccount("1003", "pc", "Carol");
		// Alice and Bob list each other in Friends, while Alice alone lists Carol, in Work; the
		// final true is what makes where show Carol as Work/Carol? in
		// contactListArrivesAsGroupsAndContacts.
		server.addContact("1001", "Friends", "1002", false);
		server.addContact("1002", "Friends", "1001", false);
		server.addContact("1001", "Work", "1003", true);
		// The logger proxy answers every call with null, so nothing is logged.
		AccountLogger log = (AccountLogger)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AccountLogger.class }, (p, m, a) -> null);
		// The property proxy returns each call's second argument, and the last lambda returns
		// every key as its own text, so errors and auth bodies are heard as keys such as
		// error_auth_failed or auth_request.
		im = new InstantMessenger(log, (PropertyProvider)java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { PropertyProvider.class }, (p, m, a) -> a[1]), k -> k);
		// The status order given here is the order presenceTravelsBothWaysForEveryStatus walks
		// through; the pattern accepts all-digit logins such as 1001.
		im.register("icq", IcqAccount.class, new Status[] { Status.ONLINE, Status.OCCUPIED, Status.DO_NOT_DISTURB,
				Status.AWAY, Status.NOT_AVAILABLE, Status.INVISIBLE, Status.OFFLINE }, "ICQ", "\\d+");
		// Heard as "<login> error <error key>", which logsInAndOutAndRefusesWrongPassword waits
		// on.
		im.addErrorListener((acc, error, e) -> hear(acc.getConfig().getLogin() + " error " + error));
		im.addMessageListener(new MessageListener() {
			public void onMessageSent(Account<?, ?, ?> acc, AbstractMessage<?> m) {
			}

			public void onMessageReceived(Account<?, ?, ?> acc, AbstractMessage<?> m) {
				// For an AuthMessage the line takes its type and granted flag, for example "1001
				// got REPLY true 1003 auth_granted"; plain messages give "<login> got <sender>
				// <body>".
				String kind = m instanceof AuthMessage ? ((AuthMessage<?>)m).getType() + " "
						+ ((AuthMessage<?>)m).isGranted() + " " : "";
				hear(acc.getConfig().getLogin() + " got " + kind + m.getSender().getUid() + " " + m.getBody());
			}
		});
		// Updates confirmed by the server: the test waits on them where a follow-up must be answered.
		im.addContactListener((ContactListener)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContactListener.class }, (p, m, a) -> {
					// The first argument is always the account; calls other than the two updates
					// fall through and return null, so they are ignored.
					String login = ((Account<?, ?, ?>)a[0]).getConfig().getLogin();
					if(m.getName().equals("onContactUpdated"))
						hear(login + " updated " + ((AbstractContact<?>)a[1]).getUid() + " " + ((AbstractContact<?>)a[1]).getScreenName());
					else if(m.getName().equals("onGroupUpdated"))
						hear(login + " updated group " + ((AbstractGroup)a[1]).getName());
					return null;
				}));
	}

	@After
	public void tearDown() throws Exception {
		// Going offline before stopping the server keeps sessions from ending on a dropped socket.
		im.setStatus(Status.OFFLINE);
		server.stop();
	}

	private synchronized void hear(String s) {
		heard.add(s);
	}

	/** Waits for the line and takes it, so that the next wait for the same line needs a new one. */
	private void awaitHeard(final String s) throws Exception {
		// remove deletes only the first equal entry and returns true only if one was there, so two
		// identical events must be heard twice to satisfy two waits.
		await(() -> {
			synchronized(this) {
				return heard.remove(s);
			}
		});
	}

	/**
	 * Polls every 20 ms for up to 10 s; the assertion runs only after a false check, so a
	 * condition that stays false fails within one sleep of the deadline.
	 */
	private static void await(Callable<Boolean> c) throws Exception {
		for(long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(20))
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
	}

	private IcqAccount account(String uin, String password) throws Exception {
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(im.getProtocol("icq"));
		cfg.setLogin(uin);
		cfg.setPassword(password);
		// The cast holds because "icq" was registered with IcqAccount in setUp.
		return (IcqAccount)im.addAccount(cfg);
	}

	private static IcqAccount online(final IcqAccount a, Status s) throws Exception {
		a.setStatus(s);
		// setStatus only starts the login; state 3 is what the test treats as a finished login.
		await(() -> a.getAccountState() == 3);
		return a;
	}

	/** Waits until a shows the contact in the status, as its user sees it before writing to it. */
	private static void awaitStatus(final IcqAccount a, final String uid, final Status s) throws Exception {
		await(() -> a.getContactByUid(uid).getStatus() == s);
	}

	private static void offline(final IcqAccount a) throws Exception {
		a.setStatus(Status.OFFLINE);
		// The ended session's thread must be gone before the next login: AccountBase judges its
		// late socket error by the shared session state, which the next login has already set.
		await(() -> a.getAccountState() == 0
				&& !Thread.getAllStackTraces().keySet().toString().contains("Session (" + a + ")"));
	}

	private static String where(IcqAccount a, String uid) {
		IcqContact c = a.getContactByUid(uid);
		// Gives group/screen name with a trailing ? while the contact awaits authorisation, or
		// null when the account has no such contact; for example Work/Carol?.
		return c == null ? null : c.getGroup().getName() + "/" + c.getScreenName() + (c.isWaitingForAuth() ? "?" : "");
	}

	@Test
	public void logsInAndOutAndRefusesWrongPassword() throws Exception {
		IcqAccount a = online(account("1001", "pa"), Status.ONLINE);
		assertEquals(Status.ONLINE, a.getStatus());
		offline(a);
		IcqAccount b = account("1002", "wrong");
		// A wrong password still needs setStatus to start the attempt; the failure arrives later
		// as an error line, and the account falls back to state 0.
		b.setStatus(Status.ONLINE);
		awaitHeard("1002 error error_auth_failed");
		await(() -> b.getAccountState() == 0);
	}

	@Test
	public void contactListArrivesAsGroupsAndContacts() throws Exception {
		IcqAccount a = online(account("1001", "pa"), Status.ONLINE);
		// Alice's two groups from setUp, Friends and Work.
		assertEquals(2, a.getGroupList().size());
		assertEquals("Friends/Bob", where(a, "1002"));
		assertEquals("Work/Carol?", where(a, "1003"));
	}

	@Test
	public void presenceTravelsBothWaysForEveryStatus() throws Exception {
		final IcqAccount a = online(account("1001", "pa"), Status.ONLINE);
		final IcqAccount b = online(account("1002", "pb"), Status.ONLINE);
		for(final Status s : im.getProtocol("icq").getAvailableStatuses()) {
			// OFFLINE is skipped inside the loop because it ends the session; it is checked once
			// afterwards through Bob's view of Alice.
			if(s == Status.OFFLINE) continue;
			a.setStatus(s);
			b.setStatus(s);
			// Both sides are waited on, so each status must travel from Alice to Bob and from Bob
			// to Alice before the next one is set.
			awaitStatus(a, "1002", s);
			awaitStatus(b, "1001", s);
		}
		offline(a);
		awaitStatus(b, "1001", Status.OFFLINE);
	}

	/** The server keeps one privacy item: 0xCA = 3 shows the user only to its visible list, 4 to all. */
	@Test
	public void invisibleAndBackChangeTheServersPrivacyItem() throws Exception {
		IcqAccount a = online(account("1001", "pa"), Status.INVISIBLE);
		// Logging straight into INVISIBLE must already write 3, without first passing through
		// ONLINE.
		await(() -> "[3]".equals(server.privacy("1001").toString()));
		a.setStatus(Status.ONLINE);
		await(() -> "[4]".equals(server.privacy("1001").toString()));
		offline(a);
		// The same account object, logged in again, must set 3 once more in a fresh session.
		online(a, Status.INVISIBLE);
		await(() -> "[3]".equals(server.privacy("1001").toString()));
	}

	@Test
	public void messagesBothWaysAndOfflineDeliveredAtNextLogin() throws Exception {
		IcqAccount a = online(account("1001", "pa"), Status.ONLINE);
		IcqAccount b = online(account("1002", "pb"), Status.ONLINE);
		// The server passes messages on once a user is ready, which Alice sees as Bob online.
		awaitStatus(a, "1002", Status.ONLINE);
		// Cyrillic letters and a symbol outside that alphabet must survive the round trip
		// unchanged.
		a.sendMessage("1002", "Привет, ёж ✓");
		awaitHeard("1002 got 1001 Привет, ёж ✓");
		a.sendMessage("1002", "第一"); // UTF-16 ending in a zero byte: 4E 00
		awaitHeard("1002 got 1001 第一");
		b.sendMessage("1001", "hi Alice");
		awaitHeard("1001 got 1002 hi Alice");
		// The message sent while Bob is offline is held by the server and must be heard only after
		// his next login.
		offline(b);
		awaitStatus(a, "1002", Status.OFFLINE);
		a.sendMessage("1002", "ёж, ты где?");
		online(b, Status.ONLINE);
		awaitHeard("1002 got 1001 ёж, ты где?");
	}

	@Test
	public void editsContactsAndGroups() throws Exception {
		final IcqAccount a = online(account("1001", "pa"), Status.ONLINE);
		a.removeContact("1003");
		await(() -> a.getContactByUid("1003") == null);
		// No group named Nowhere exists, so the contact lands in the no_group group, still
		// awaiting authorisation.
		a.addContact("1003", "Nowhere");
		await(() -> "no_group/Carol?".equals(where(a, "1003")));
		// A plain add asks for the user's nick and writes it back: that answer comes first.
		awaitHeard("1001 updated 1003 Carol");
		a.removeContact("1003");
		await(() -> a.getContactByUid("1003") == null);
		a.addContact("1003", "Friends");
		a.addGroup("Job");
		// A contact added to an existing group and a new group are waited on together, since both
		// go to the server as separate edits.
		await(() -> "Friends/Carol?".equals(where(a, "1003")) && a.getGroupByName("Job", false) != null);
		awaitHeard("1001 updated 1003 Carol");
		a.moveToGroup("1003", "Job");
		await(() -> "Job/Carol?".equals(where(a, "1003")));
		a.updateContact("1003", "Caz");
		a.updateGroup("Job", "Team");
		awaitHeard("1001 updated 1003 Caz");
		awaitHeard("1001 updated group Team");
		offline(a);
		// A new session reloads the list from the server, proving that the rename, group rename
		// and move were stored there and not only locally.
		online(a, Status.ONLINE);
		assertEquals("Team/Caz?", where(a, "1003"));
		a.removeContact("1003");
		await(() -> a.getContactByUid("1003") == null);
		a.removeGroup("Team");
		await(() -> a.getGroupByName("Team", false) == null);
		offline(a);
		online(a, Status.ONLINE);
		assertEquals(null, a.getContactByUid("1003"));
		// After removal and a fresh login, only the two groups from setUp remain and Carol is
		// gone.
		assertEquals(2, a.getGroupList().size());
	}

	@Test
	public void authorisationRequestGrantAndDeclineReachTheOtherSide() throws Exception {
		final IcqAccount a = online(account("1001", "pa"), Status.ONLINE);
		IcqAccount c = online(account("1003", "pc"), Status.ONLINE);
		awaitStatus(a, "1003", Status.ONLINE);
		a.sendAuthRequest("1003");
		awaitHeard("1003 got REQUEST false 1001 auth_request");
		// The decline is answered first, so the grant that follows must change the contact's state
		// on its own.
		c.sendAuthReply("1001", false);
		awaitHeard("1001 got REPLY false 1003 auth_declined");
		c.sendAuthReply("1001", true);
		awaitHeard("1001 got REPLY true 1003 auth_granted");
		// A granted contact loses the ? mark, and a relogin shows the server kept that.
		assertEquals("Work/Carol", where(a, "1003"));
		offline(a);
		online(a, Status.ONLINE);
		assertEquals("Work/Carol", where(a, "1003"));
	}

	@Test
	public void tlvAndFlapSnacFraming() throws Exception {
		// Type 0x0131 with length 3 holding Bob, then a second TLV of type 0x66 and length 0;
		// parse at offset 0 reads only the first.
		byte[] tlvs = { 0x01, 0x31, 0, 3, 'B', 'o', 'b', 0, 0x66, 0, 0 };
		Tlv t = Tlv.parse(tlvs, 0);
		assertEquals(0x131, t.getType());
		assertArrayEquals(new byte[] { 'B', 'o', 'b' }, t.getValue());
		// assemble gives back just the first TLV's 7 bytes: 2 for type, 2 for length, 3 for value.
		assertArrayEquals(new byte[] { 0x01, 0x31, 0, 3, 'B', 'o', 'b' }, t.assemble());
		// Name length 4 and name 1002, then 0x0007, item id 0x1234, 0x0000 and 11 bytes of TLVs,
		// which are the two TLVs above: 2+4+2+2+2+2+11 = 25 bytes in all.
		byte[] item = { 0, 4, '1', '0', '0', '2', 0, 7, 0x12, 0x34, 0, 0, 0, 11, 0x01, 0x31, 0, 3, 'B', 'o', 'b', 0, 0x66, 0, 0 };
		SsiItem ssi = SsiItem.parse(item, 0);
		assertEquals(item.length, ssi.getTotalLen());
		assertEquals(0x1234, ssi.getItemId());
		assertArrayEquals(new byte[0], ssi.get(0x66));
		// A name one character longer makes getTotalLen 26, so the buffer is sized from it before
		// assemble.
		ssi.setName("10020");
		byte[] renamed = new byte[ssi.getTotalLen()];
		ssi.assemble(renamed, 0);
		assertEquals("10020", SsiItem.parse(renamed, 0).getName());

		// FLAP ch 2, seq 1, SNAC 13,0E with flag 0x8000: a 2-byte optional block, then the result
		byte[] flap = { 0x2A, 2, 0, 1, 0, 16, 0, 0x13, 0, 0x0E, (byte)0x80, 0, 0, 0, 0, 42, 0, 2, 7, 7, 0, 0x0A };
		// The FLAP length 16 counts the 10-byte SNAC header, the 4-byte optional block and the
		// 2-byte code; request id 42 sits in the last four header bytes.
		SsiResultUnit r = (SsiResultUnit)FlapUnit.read(new ByteArrayInputStream(flap));
		assertEquals(42, r.getRequestId());
		assertEquals(0x0A, r.getCode());
		// SNAC 03,0B: uin "7", warning 0, one TLV 6 with status 0x0100 0001
		byte[] info = { 0x2A, 2, 0, 2, 0, 24, 0, 3, 0, 0x0B, 0, 0, 0, 0, 0, 0, 1, '7', 0, 0, 0, 1, 0, 6, 0, 4, 1, 0, 0, 1 };
		// Length 24 is the 10-byte header, 2 bytes for uin length and 7, 2 for warning, 2 for the
		// TLV count, and 8 for TLV 6.
		UserInfoUnit u = (UserInfoUnit)FlapUnit.read(new ByteArrayInputStream(info));
		assertEquals("7", u.getItems().get(0).getUin());
		assertEquals(0x01000001, u.getItems().get(0).getUserStatus());
		// Channel 5 with a zero length and no data reads as a keep-alive.
		assertTrue(FlapUnit.read(new ByteArrayInputStream(new byte[] { 0x2A, 5, 0, 3, 0, 0 })) instanceof KeepAliveUnit);
		// SNAC 15,03 with a meta reply the client never asks for (07DA/00C8) stays a raw SNAC
		byte[] meta = { 0x2A, 2, 0, 4, 0, 27, 0, 0x15, 0, 3, 0, 0, 0, 0, 0, 9,
				0, 1, 0, 13, 11, 0, (byte)0xE9, 3, 0, 0, (byte)0xDA, 7, 1, 0, (byte)0xC8, 0, 0x0A };
		// The exact class is compared, so a subclass here would fail.
		assertEquals(SnacUnit.class, FlapUnit.read(new ByteArrayInputStream(meta)).getClass());
		// The login server's goodbye on a wrong password (uin, text, error 5), and the same without the uin
		byte[] bye = { 0, 1, 0, 4, '1', '0', '0', '2', 0, 4, 0, 1, 'x', 0, 8, 0, 2, 0, 5 };
		// Three TLVs: type 1 holding 1002 (8 bytes), type 4 holding x, and type 8 holding 5.
		DisconnectUnit d = DisconnectUnit.parse(bye);
		assertEquals(DisconnectUnit.SRV_GOODBYE, d.getType());
		assertArrayEquals(bye, d.assemble());
		d.setUin(null);
		// Without a uin the first 8-byte TLV is left out, and the rest comes out byte for byte.
		assertArrayEquals(Arrays.copyOfRange(bye, 8, bye.length), d.assemble());

		SnacUnit s = new SnacUnit();
		s.setFamilyId(0x13);
		s.setFamilyCommand(4);
		s.setRequestId(5);
		s.setSeqNumber(3);
		s.setSnacData(new byte[] { 9 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.write(out);
		// Length 11 is the 10-byte SNAC header plus the single data byte; flags stay 0 and the
		// request id 5 takes four bytes.
		assertArrayEquals(new byte[] { 0x2A, 2, 0, 3, 0, 11, 0, 0x13, 0, 4, 0, 0, 0, 0, 0, 5, 9 }, out.toByteArray());
	}
}
