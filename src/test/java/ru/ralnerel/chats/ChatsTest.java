/*
 * Tests the chat screen and the chats tab, mostly against an echo account whose contact answers
 * every message. A local IcqServer stub covers flows between two real accounts. start() launches
 * the app, brings an echo account online and returns its contact's id, which ChatActivity takes as
 * an intent extra; startWithIcq() first creates two accounts on the server. Messages and
 * connection changes arrive on other threads, so helpers sleep 50 ms and idle the main looper
 * until history sizes, list counts or notifications reach what a test expects. The @After method
 * takes every account offline before the server is stopped.
 */
package ru.ralnerel.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.ralnerel.MainActivity;
import ru.ralnerel.QipService;
import ru.ralnerel.QipTabActivity;
import ru.ralnerel.R;
import ru.ralnerel.Start;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.util.SmileyManager;
import stubs.IcqServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class ChatsTest {
	private MainActivity main;
	private QipService service;
	// The echo account's contact with uid echoUid, set by start().
	private AbstractContact<?> echo;
	// Set only by startWithIcq, and checked for null in offline().
	private IcqServer icq;

	/** No account outlives its test: one whose server stops reports the loss on the main looper. */
	@After
	public void offline() throws Exception {
		// service is null when a test failed before the app was launched.
		if (service != null)
			service.getIm().setStatus(Status.OFFLINE);
		// Lets the offline transitions posted to the main looper run before the ICQ server goes
		// away.
		idle();
		if (icq != null)
			icq.stop();
	}

	// Launches the app and brings the echo account "me" online. It returns the id that
	// ChatActivity expects under PARAM_CONTACT_ID.
	private long start() throws Exception {
		main = Start.launch();
		service = ((QipTabActivity) main.getCurrentActivity()).getService();
		echo = online("echo", "me").getContactByUid("echoUid");
		return service.getContactId(echo);
	}

	/** The app with Alice (1001) and Bob (1002) on the ICQ server, neither online yet. */
	private void startWithIcq() throws Exception {
		icq = IcqServer.start();
		icq.addAccount("1001", "secret", "Alice");
		icq.addAccount("1002", "secret", "Bob");
		main = Start.launch();
		service = ((QipTabActivity) main.getCurrentActivity()).getService();
	}

	// Adds an account straight through the AccountManager, bypassing the dialog. It then waits up
	// to about 5 s for state 3, the state the tests treat as connected, and idles once more.
	private Account<?, ?, ?> online(String network, String login) throws Exception {
		AccountConfig config = new AccountConfig();
		config.setProtocol(service.getIm().getProtocol(network));
		config.setLogin(login);
		config.setPassword("secret");
		Account<?, ?, ?> account = service.getIm().addAccount(config);
		account.setStatus(Status.ONLINE);
		for (int i = 0; account.getAccountState() != 3 && i < 100; i++)
			Thread.sleep(50);
		idle();
		return account;
	}

	/** Sends each text to the contact and waits for the echoes. */
	private void send(AbstractContact<?> c, String... texts) throws Exception {
		// The target counts each text twice, for the sent message and its echo; for example, three
		// texts on an empty history wait for six entries.
		int size = service.getHistory().getSize(c) + 2 * texts.length;
		for (String text : texts)
			c.getAccount().sendMessage(c.getUid(), text);
		// The loop body is empty, and the update clause sleeps and idles. After about 5 s it stops
		// silently, leaving callers to assert.
		for (int i = 0; service.getHistory().getSize(c) < size && i < 100; i++, Thread.sleep(50), idle())
			;
	}

	/** Waits for an authorisation request, or a grant, from uid to the account. */
	private AuthMessage<?> auth(Account<?, ?, ?> to, String uid, AuthMessage.Type type) throws Exception {
		// Each pass scans every history contact of the given account with the given uid. A REQUEST
		// matches as soon as it is found, but other types only once granted. It gives up with null
		// after 100 passes.
		for (int i = 0; i < 100; i++, Thread.sleep(50), idle())
			for (AbstractContact<?> c : service.getHistory().getContacts())
				if (c != null && c.getAccount() == to && c.getUid().equals(uid))
					for (Object m : service.getHistory().getMessages(c, false))
						if (m instanceof AuthMessage && ((AuthMessage<?>) m).getType() == type
								&& (type == AuthMessage.Type.REQUEST || ((AuthMessage<?>) m).isGranted()))
							return (AuthMessage<?>) m;
		return null;
	}

	// A menu item whose menu info carries the row position as both position and id, with no view.
	private static RoboMenuItem rowItem(int id, final int position) {
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	// full sets PARAM_FULL_HISTORY, which the scrolling test uses to get every message as a row.
	private ChatActivity open(long id, boolean full) {
		return open(new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID, id)
				.putExtra(ChatActivity.PARAM_FULL_HISTORY, full));
	}

	private static ChatActivity open(Intent intent) {
		// setup takes the activity through create to visible; idling then lets the queued binding
		// work run.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		idle();
		return chat;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the list to hold n rows. */
	private static ListView rows(Activity a, int id, int n) throws Exception {
		// Fails on more rows as well as on fewer, since the count must equal n exactly.
		ListView list = (ListView) a.findViewById(id);
		for (int i = 0; list.getCount() < n && i < 100; i++, Thread.sleep(50), idle())
			;
		assertEquals(n, list.getCount());
		return list;
	}

	private static View row(ListView list, int i) {
		// Builds a fresh row from the adapter, so rows that are not laid out on screen can still
		// be checked.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// Replaces the text in the message field and returns the field for sending.
	private static EditText field(ChatActivity chat, String text) {
		EditText field = (EditText) chat.findViewById(R.id.chat_message);
		field.setText(text);
		return field;
	}

	@Test
	public void titleShowsStatusOrNotConnectedAndOfflineSendIsRefused() throws Exception {
		long id = start();
		// The title is the contact's name followed by its status in parentheses.
		assertEquals("echo 0 (Online)", text(open(id, false).getWindow().getDecorView(), R.id.chat_title));
		echo.getAccount().setStatus(Status.OFFLINE);
		ChatActivity chat = open(id, false);
		// Once the account is offline, the parentheses hold the not-connected text instead of a
		// status.
		assertEquals("echo 0 (не подключено)", text(chat.getWindow().getDecorView(), R.id.chat_title));
		assertFalse(chat.findViewById(R.id.chat_send).isEnabled());
		EditText field = field(chat, "hi");
		// Enter on an offline chat shows an alert and keeps the typed text.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("hi", field.getText().toString());
	}

	@Test
	public void buttonAndEnterSendAndEchoesComeGroupedBySender() throws Exception {
		ChatActivity chat = open(start(), false);
		field(chat, "one");
		chat.findViewById(R.id.chat_send).performClick();
		field(chat, "two").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A successful send clears the field.
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.chat_message));
		ListView list = rows(chat, R.id.chat_list, 4);
		String[] rows = { "Meone", "Metwo", "echo 0", "echo 0" };
		// Only rows 0 and 2 start a new sender, Me and then echo 0, so only they show a header.
		for (int i = 0; i < 4; i++) {
			View row = row(list, i);
			assertTrue((text(row, R.id.msg_nick) + text(row, R.id.msg_text)).startsWith(rows[i]));
			// a row from the sender of the row above, within the interval, joins it without a header
			assertEquals(i % 2 == 0, row.findViewById(R.id.message_header_block).getVisibility() == View.VISIBLE);
		}
	}
	@Test
	public void reopenedChatShowsTheUnreadMessages() throws Exception {
		long id = start();
		service.setStringPref(QipHistory.PREF_GET_MSGS_COUNT, "1");
		send(echo, "a", "b");
		ListView list = rows(open(id, false), R.id.chat_list, 2);
		// the two unread echoes, though the count asks for one
		assertEquals("echo 0echo 0", text(row(list, 0), R.id.msg_nick) + text(row(list, 1), R.id.msg_nick));
	}

	@Test
	public void chatOpenedOnAContactsFirstMessagesShowsThemAllAsUnread() throws Exception {
		startWithIcq();
		service.setStringPref(QipHistory.PREF_GET_MSGS_COUNT, "1");
		// Bob logs in first, so he is online when Alice's messages arrive.
		Account<?, ?, ?> bob = online("icq", "1002"), alice = online("icq", "1001");
		alice.sendMessage("1002", "one");
		alice.sendMessage("1002", "two");
		AbstractContact<?> from = null;
		// Waits until Bob's list has Alice and her two messages are in the history; from stays
		// null if she never appears.
		for (int i = 0; (from == null || service.getHistory().getSize(from) < 2) && i < 100; i++, Thread.sleep(50), idle())
			from = bob.getContactByUid("1001");
		ListView list = rows(open(service.getContactId(from), false), R.id.chat_list, 2);
		assertEquals("onetwo", text(row(list, 0), R.id.msg_text) + text(row(list, 1), R.id.msg_text));
	}

	@Test
	public void echoesSeenInTheOpenChatAreNotUnreadNextTime() throws Exception {
		long id = start();
		service.setStringPref(QipHistory.PREF_GET_MSGS_COUNT, "2");
		// This chat stays open while the echoes of a and b arrive, so they count as seen; it is
		// closed before c is sent.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID, id)).setup();
		idle();
		send(echo, "a", "b");
		chat.pause().stop().destroy();
		send(echo, "c");
		// the last two, c and its unread echo
		ListView list = rows(open(id, false), R.id.chat_list, 2);
		assertEquals("Meecho 0", text(row(list, 0), R.id.msg_nick) + text(row(list, 1), R.id.msg_nick));
	}

	@Test
	public void chatPausedBeforeTheServiceArrivesStaysOutOfFrontUntilResumed() throws Exception {
		long id = start();
		// Resumed without idling, so the service connection has not been delivered when pause
		// runs.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID, id)).create().start().resume();
		chat.pause();
		idle();
		// The echo arrives while the chat is paused, so it raises the receiver notification.
		echo.getAccount().sendMessage(echo.getUid(), "hi");
		NotificationManager nm = (NotificationManager) main.getSystemService(MainActivity.NOTIFICATION_SERVICE);
		for (int i = 0; shadowOf(nm).getNotification(R.string.misc_qip_receiver) == null && i < 100; i++, Thread.sleep(50), idle())
			;
		assertNotNull(shadowOf(nm).getNotification(R.string.misc_qip_receiver));
		// Resuming brings the chat to the front, which clears the notification and shows the live
		// title.
		chat.resume();
		idle();
		assertNull(shadowOf(nm).getNotification(R.string.misc_qip_receiver));
		assertEquals("echo 0 (Online)", text(chat.get().getWindow().getDecorView(), R.id.chat_title));
	}

	@Test
	public void chatWithoutItsContactSaysSoAndEnterSendsNothing() throws Exception {
		// An id 100 past the echo contact's matches no contact, so an error alert is shown.
		ChatActivity chat = open(start() + 100, false);
		assertEquals(main.getString(R.string.error_no_contact), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		EditText field = field(chat, "hi");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("hi", field.getText().toString());
	}

	@Test
	public void chatClosedByTheServiceUnbindsOnlyOnce() throws Exception {
		long id = start();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID, id)).setup();
		idle();
		// Counts the unbinds so far. Exactly one more must follow, even though the service closes
		// the chat and the activity is then destroyed.
		int before = shadowOf(main.getApplication()).getUnboundServiceConnections().size();
		service.killActiveChat();
		assertTrue(chat.get().isFinishing());
		chat.pause().stop().destroy();
		assertEquals(before + 1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void smileyPickerInsertsAtTheCursorAndCodesShowAnimated() throws Exception {
		ChatActivity chat = open(start(), false);
		EditText field = field(chat, "ab");
		// Puts the cursor between a and b, where the smiley code must land.
		field.setSelection(1);
		chat.findViewById(R.id.chat_smileys).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_smileys);
		// The default code of the first smiley in the grid, inserted by tapping it.
		String code = ((SmileyManager.Smiley) grid.getItemAtPosition(0)).getDefaultCode();
		grid.performItemClick(null, 0, 0);
		assertEquals("a" + code + "b", field.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The context item reopens the picker after the tap closed it.
		chat.onContextItemSelected(new RoboMenuItem(R.string.context_smiley));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The sent text is expected to render as a SmileySpan covering its three characters.
		field(chat, ";-)");
		chat.findViewById(R.id.chat_send).performClick();
		ListView list = rows(chat, R.id.chat_list, 1);
		Spanned shown = (Spanned) ((TextView) row(list, 0).findViewById(R.id.msg_text)).getText();
		SmileyManager.SmileySpan smiley = shown.getSpans(0, 3, SmileyManager.SmileySpan.class)[0];
		Object first = smiley.getDrawable();
		// Advancing the looper a second lets the animation move on, so the span returns a
		// different drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotSame(first, smiley.getDrawable());
	}

	@Test
	public void messageMenuCopiesAndCites() throws Exception {
		ChatActivity chat = open(start(), false);
		EditText field = field(chat, "quote me");
		chat.findViewById(R.id.chat_send).performClick();
		rows(chat, R.id.chat_list, 1);
		// Copy puts the body on the clipboard. Cite writes it after ">> "; the send already
		// cleared the field, so only the quotation is left.
		chat.onContextItemSelected(rowItem(R.string.context_copy, 0));
		assertEquals("quote me", ((ClipboardManager) chat.getSystemService(ChatActivity.CLIPBOARD_SERVICE)).getText().toString());
		chat.onContextItemSelected(rowItem(R.string.context_cite, 0));
		assertEquals(">> quote me", field.getText().toString());
	}

	@Test
	public void openingTheChatClearsItsUnreadMark() throws Exception {
		long id = start();
		// The echo arrives unread and posts the receiver notification.
		echo.getAccount().sendMessage(echo.getUid(), "hi");
		NotificationManager nm = (NotificationManager) main.getSystemService(MainActivity.NOTIFICATION_SERVICE);
		for (int i = 0; shadowOf(nm).getNotification(R.string.misc_qip_receiver) == null && i < 100; i++, Thread.sleep(50), idle())
			;
		assertTrue(echo.hasUnread());
		open(id, false);
		assertFalse(echo.hasUnread());
		assertNull(shadowOf(nm).getNotification(R.string.misc_qip_receiver));
	}

	@Test
	public void chatsTabListsNewestFirstReopensAndCloses() throws Exception {
		long id = start();
		send(echo, "first");
		// A second echo account, "you", gives a second chat that is newer than the first.
		send(online("echo", "you").getContactByUid("echoUid"), "second");
		// Tab index 2 is the chats tab.
		main.getTabHost().setCurrentTab(2);
		idle();
		ChatListTab tab = (ChatListTab) main.getCurrentActivity();
		ListView chats = rows(tab, android.R.id.list, 2);
		// Newest first: row 0 is the chat whose last message is "second".
		assertEquals("second", text(row(chats, 0), R.id.slate_item_txt_state));
		assertEquals("first", text(row(chats, 1), R.id.slate_item_txt_state));
		// The time column shows hours, minutes and seconds as two digits each.
		assertTrue(text(row(chats, 1), R.id.slate_item_txt_misc).matches("\\d\\d:\\d\\d:\\d\\d"));
		// Position 1 is the older chat, with the first echo contact, so the started intent carries
		// that contact's id.
		chats.performItemClick(row(chats, 1), 1, 1);
		Intent reopen = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(id, reopen.getLongExtra(ChatActivity.PARAM_CONTACT_ID, -1));
		// The reopened chat shows "first" and its echo.
		rows(open(reopen), R.id.chat_list, 2);

		// Closing row 0 removes the "second" chat, leaving only "first".
		tab.onContextItemSelected(rowItem(R.string.option_close_chat, 0));
		assertEquals("first", text(row(rows(tab, android.R.id.list, 1), 0), R.id.slate_item_txt_state));
		tab.onOptionsItemSelected(new RoboMenuItem(R.string.option_close_all_chats));
		rows(tab, android.R.id.list, 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.no_chats).getVisibility());
	}

	@Test
	public void historyOnExternalStorageIsLoadedAfterARestart() throws Exception {
		// Mounted external storage together with the usestorage preference sends history to
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.settings_history_usestorage_key), true).commit();
		start();
		// The config is saved so the restarted service also has the account the stored history
		// belongs to.
		service.getDao().save(echo.getAccount().getConfig());
		send(echo, "kept");
		// A second QipService is built from scratch, and its history is read back from storage.
		QipHistory restarted = Robolectric.buildService(QipService.class).create().get().getHistory();
		AbstractContact<?> contact = restarted.getContacts().iterator().next();
		assertEquals("echo 0", contact.getScreenName());
		assertEquals(2, restarted.getMessages(contact, false).size());
		assertEquals("kept", restarted.getLastMessage(contact).getBody());
	}

	@Test
	public void authRequestRowGrantGoesToTheAccountAndPutsTheContactIntoTheDefaultGroup() throws Exception {
		startWithIcq();
		Account<?, ?, ?> alice = online("icq", "1001"), bob = online("icq", "1002");
		// Alice asks Bob for authorisation. The request's sender in Bob's history is the contact
		// whose chat is opened.
		alice.sendAuthRequest("1002");
		ChatActivity chat = open(service.getContactId(auth(bob, "1001", AuthMessage.Type.REQUEST).getSender()), false);
		View row = row(rows(chat, R.id.chat_list, 1), 0);
		Button grant = (Button) row.findViewById(R.id.auth_grant);
		assertEquals("Grant Decline", grant.getText() + " " + ((Button) row.findViewById(R.id.auth_decline)).getText());
		grant.performClick();
		// The grant button is disabled once it has been used.
		assertFalse(grant.isEnabled());
		assertNotNull(auth(alice, "1002", AuthMessage.Type.REPLY));
		// the group is made on the server, and the contact stays in it after logging in again
		String general = main.getString(R.string.misc_default_group);
		// The move into the default group reaches the contact asynchronously, so this polls for
		// about 5 s.
		for (int i = 0; !general.equals(bob.getContactByUid("1001").getGroup().getName()) && i < 100; i++)
			Thread.sleep(50);
		// Logging out and in again reloads the contact list, so the group has to come from the
		// server.
		bob.setStatus(Status.OFFLINE);
		bob.setStatus(Status.ONLINE);
		for (int i = 0; bob.getAccountState() != 3 && i < 100; i++)
			Thread.sleep(50);
		assertEquals(general, bob.getContactByUid("1001").getGroup().getName());
	}

	@Test
	public void sentMessageIsScrolledIntoView() throws Exception {
		long id = start();
		// Ten messages and ten echoes give 20 rows, all of which the full history shows.
		send(echo, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
		ChatActivity chat = open(id, true);
		ListView list = rows(chat, R.id.chat_list, 20);
		// Scrolled to the top, so only a send that scrolls can bring the last row into view.
		list.setSelection(0);
		idle();
		field(chat, "new");
		chat.findViewById(R.id.chat_send).performClick();
		idle();
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
	}
}
