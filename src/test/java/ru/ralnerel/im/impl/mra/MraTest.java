package ru.ralnerel.im.impl.mra;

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
import ru.ralnerel.im.impl.Harness;
import ru.ralnerel.im.impl.mra.protocol.ClAckPacket;
import ru.ralnerel.im.impl.mra.protocol.ClActionPacket;
import ru.ralnerel.im.impl.mra.protocol.MraPacket;
import ru.ralnerel.im.impl.mra.protocol.UnknownPacket;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import stubs.MraServer;

@RunWith(RobolectricTestRunner.class)
public class MraTest {
	private static final String A = "a@mail.ru", B = "b@mail.ru", C = "c@mail.ru";
	/** Strings are their keys here: the auth request text goes into packets, so it can't be null. */
	private final Harness h = new Harness() {
		public String getString(String name) {
			return name;
		}
	};
	private MraServer server;

	@Before
	public void setUp() throws Exception {
		server = new MraServer();
		server.addAccount(A, "pa", "Anna");
		server.addAccount(B, "pb", "Boris");
		server.addAccount(C, "pc", "Кирилл");
		server.addContact(A, "Friends", B, true);
		server.addContact(B, "Friends", A, true);
		server.start();
		h.im.register("mail.ru", MraAccount.class, new Status[] {Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY,
				Status.INVISIBLE, Status.OFFLINE}, "Mail.Ru Agent", "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
	}

	@After
	public void tearDown() throws Exception {
		for (Account<?, ?, ?> a : h.im.getAvailableAccounts(false)) {
			if (a.getAccountState() != 0) {
				a.setStatus(Status.OFFLINE);
			}
		}
		server.stop();
	}

	private Account<?, ?, ?> login(String login, String password, Status status) throws Exception {
		AccountConfig config = new AccountConfig();
		config.setProtocol(h.im.getProtocol("mail.ru"));
		config.setLogin(login);
		config.setPassword(password);
		Account<?, ?, ?> a = h.im.addAccount(config);
		a.setStatus(status);
		return a;
	}

	private Account<?, ?, ?> online(String login, String password) throws Exception {
		Account<?, ?, ?> a = login(login, password, Status.ONLINE);
		await(login + " status " + login + " ONLINE");
		return a;
	}

	/** Waits up to ten seconds for the event, and takes it. */
	private void await(String event) throws Exception {
		for (int i = 0; i < 500; ++i) {
			synchronized (h) {
				if (h.events.remove(event)) {
					return;
				}
			}
			Thread.sleep(20);
		}
		synchronized (h) {
			throw new AssertionError("no " + event + " in " + h.events);
		}
	}

	private static void until(Callable<Boolean> condition, String what) throws Exception {
		for (int i = 0; !condition.call(); ++i) {
			if (i == 500) {
				throw new AssertionError("no " + what);
			}
			Thread.sleep(20);
		}
	}

	private void awaitCounts(final String owner, final int offline) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.offlineCount(owner) == offline && server.unreceiptedCount() == 0;
			}
		}, offline + " offline messages, all receipted");
	}

	@Test
	public void logsInAndOutAndRefusesWrongPassword() throws Exception {
		Account<?, ?, ?> b = online(B, "pb");
		Account<?, ?, ?> a = online(A, "pa");
		await(A + " status " + B + " ONLINE");
		b.setStatus(Status.OFFLINE);
		await(A + " status " + B + " OFFLINE");
		assertEquals(0, b.getAccountState());
		assertEquals(3, a.getAccountState());
		Account<?, ?, ?> c = login(C, "wrong", Status.ONLINE);
		await(C + " error error_auth_failed");
		assertEquals(Status.OFFLINE, c.getStatus());
	}

	@Test
	public void contactListArrivesAsGroupsAndContacts() throws Exception {
		server.addContact(A, "Work", C, false);
		online(B, "pb");
		Account<?, ?, ?> a = online(A, "pa");
		await(A + " status " + B + " ONLINE");
		await(A + " status " + C + " OFFLINE");
		assertEquals("[Friends, Work]", names(a.getGroupList()));
		assertEquals("Boris", a.getContactByUid(B).getScreenName());
		assertEquals("Friends", a.getContactByUid(B).getGroup().getName());
		assertEquals("Work", a.getContactByUid(C).getGroup().getName());
		assertTrue(a.getContactByUid(C).isWaitingForAuth());
	}

	@Test
	public void presenceBothWaysForEachStatus() throws Exception {
		Account<?, ?, ?> a = online(A, "pa");
		Account<?, ?, ?> b = login(B, "pb", Status.DO_NOT_DISTURB);
		await(A + " status " + B + " DO_NOT_DISTURB");
		await(B + " status " + A + " ONLINE");
		for (Status s : new Status[] {Status.AWAY, Status.INVISIBLE, Status.DO_NOT_DISTURB, Status.ONLINE}) {
			a.setStatus(s);
			await(B + " status " + A + " " + s);
			b.setStatus(s);
			await(A + " status " + B + " " + s);
		}
	}

	@Test
	public void messagesBothWaysWithReceiptAndOffline() throws Exception {
		Account<?, ?, ?> b = online(B, "pb");
		Account<?, ?, ?> a = online(A, "pa");
		a.sendMessage(B, "Привет, ёжик!");
		await(B + " received " + A + " Привет, ёжик!");
		b.sendMessage(A, "Hi «Anna»");
		await(A + " received " + B + " Hi «Anna»");
		awaitCounts(B, 0);
		b.setStatus(Status.OFFLINE);
		await(A + " status " + B + " OFFLINE");
		a.sendMessage(B, "Пока");
		awaitCounts(B, 1);
		b.setStatus(Status.ONLINE);
		await(B + " received " + A + " Пока");
		awaitCounts(B, 0);
	}

	@Test
	public void editsContactsAndGroups() throws Exception {
		final Account<?, ?, ?> a = online(A, "pa");
		await(A + " group+ Friends");
		a.addGroup("Work");
		until(new Callable<Boolean>() {
			public Boolean call() {
				MraGroup g = (MraGroup) a.getGroupByName("Work", false);
				return g != null && g.getGroupId() != null;
			}
		}, "group Work");
		a.updateGroup("Work", "Job");
		await(A + " group~ Job");
		a.addContact(C, "Job");
		await(A + " contact~ " + C);
		assertEquals("Кирилл", a.getContactByUid(C).getScreenName());
		assertEquals("Friends[b@mail.ru/Boris/a] Job[c@mail.ru/Кирилл/-]", server.list(A));
		a.updateContact(C, "Kirill");
		await(A + " contact~ " + C);
		assertEquals("Friends[b@mail.ru/Boris/a] Job[c@mail.ru/Kirill/-]", server.list(A));
		a.moveToGroup(C, "Friends");
		await(A + " contact- " + C);
		await(A + " contact+ " + C);
		assertEquals("Friends[b@mail.ru/Boris/a c@mail.ru/Kirill/-] Job[]", server.list(A));
		assertEquals("Friends", a.getContactByUid(C).getGroup().getName());
		a.removeContact(C);
		await(A + " contact- " + C);
		a.removeGroup("Job");
		await(A + " group- Job");
		assertEquals("Friends[b@mail.ru/Boris/a]", server.list(A));
		assertEquals("[Friends]", names(a.getGroupList()));
		// an account with no groups puts the contact under "no group"; the looked-up nick still goes out
		Account<?, ?, ?> c = online(C, "pc");
		c.addContact(A, "Friends");
		await(C + " contact~ " + A);
		assertEquals("Anna", c.getContactByUid(A).getScreenName());
		assertEquals(3, c.getAccountState());
	}

	@Test
	public void authorisationRequestDeclineGrant() throws Exception {
		server.addContact(A, "Friends", C, false);
		Account<?, ?, ?> a = online(A, "pa");
		await(A + " contact+ " + C);
		Account<?, ?, ?> c = online(C, "pc");
		a.sendAuthRequest(C);
		await(C + " received " + A + " auth_request");
		c.sendAuthReply(A, false);
		c.sendMessage(A, "no");
		await(A + " received " + C + " no");
		assertTrue(a.getContactByUid(C).isWaitingForAuth());
		c.sendAuthReply(A, true);
		await(A + " received " + C + " auth_granted");
		await(A + " status " + C + " ONLINE");
		assertEquals(false, a.getContactByUid(C).isWaitingForAuth());
		assertEquals("Friends[b@mail.ru/Boris/a c@mail.ru/Кирилл/a]", server.list(A));
	}

	@Test
	public void packetFramingAndLpsStrings() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		UnknownPacket hello = new UnknownPacket(0x1001, new byte[] {0x78, 0, 0, 0});
		hello.setSeq(1);
		hello.write(os);
		byte[] header = {(byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE, 0x13, 0, 1, 0, 1, 0, 0, 0, 1, 0x10, 0, 0, 4, 0, 0, 0};
		byte[] bytes = os.toByteArray();
		assertEquals(48, bytes.length);
		assertArrayEquals(header, Arrays.copyOf(bytes, 20));
		assertEquals(0x78, bytes[44]);
		// a MODIFY_CONTACT_ACK with status 1 (error), little-endian like every MRIM field
		bytes[12] = 0x1C;
		bytes[44] = 1;
		MraPacket ack = MraPacket.read(new ByteArrayInputStream(bytes));
		assertEquals(1L, ((ClAckPacket) ack).getStatus());
		assertEquals(1L, ack.getSeq());

		byte[] lps = new byte[8];
		assertEquals(6, MraUtils.assembleCp1251Lps(lps, 0, "ёж"));
		assertArrayEquals(new byte[] {2, 0, 0, 0, (byte) 0xB8, (byte) 0xE6, 0, 0}, lps);
		assertEquals(8, MraUtils.assembleUnicodeLps(lps, 0, "ёж"));
		assertArrayEquals(new byte[] {4, 0, 0, 0, 0x51, 4, 0x36, 4}, lps);
		assertEquals("ёж", MraUtils.parseUnicodeLps(lps, 0));
		lps[0] = 50; // a length past the end is cut to the bytes there
		assertEquals("Q\u00046\u0004", MraUtils.parseCp1251Lps(lps, 0));
		assertEquals("", MraUtils.parseCp1251Lps(new byte[] {1, 0, 0, 0}, 0));

		// a contact record without CONTACT_FLAG_UNICODE_NAME: its name takes one byte a char
		ClActionPacket cp = new ClActionPacket();
		cp.setMsg(0x101B);
		cp.setEmail(C);
		cp.setName("Kirill");
		cp.setPhones("");
		os.reset();
		cp.write(os);
		assertEquals(44 + 4 + 4 + 4 + 4 + C.length() + 4 + 6 + 4, os.size());
	}

	private static String names(List<? extends AbstractGroup> groups) {
		List<String> n = new ArrayList<String>();
		for (AbstractGroup g : groups) {
			n.add(g.getName());
		}
		return n.toString();
	}
}
