package ru.ralnerel.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class ChatsTest {
	private MainActivity main;
	private QipService service;
	private AbstractContact<?> echo;

	private long start() throws Exception {
		main = Start.launch();
		service = ((QipTabActivity) main.getCurrentActivity()).getService();
		echo = echo("me");
		return service.getContactId(echo);
	}

	/** A new Echo account online, and its contact. */
	private AbstractContact<?> echo(String login) throws Exception {
		AccountConfig config = new AccountConfig();
		config.setProtocol(service.getIm().getProtocol("echo"));
		config.setLogin(login);
		Account<?, ?, ?> account = service.getIm().addAccount(config);
		account.setStatus(Status.ONLINE);
		for (int i = 0; account.getAccountState() != 3 && i < 100; i++)
			Thread.sleep(50);
		idle();
		return account.getContactByUid("echoUid");
	}

	/** Sends a message and waits for its echo. */
	private void echoed(AbstractContact<?> c, String text) throws Exception {
		c.getAccount().sendMessage(c.getUid(), text);
		for (int i = 0; service.getHistory().getLastMessage(c).getSender() != c && i < 100; i++)
			Thread.sleep(50);
		idle();
	}

	private static RoboMenuItem rowItem(int id, final int position) {
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private ChatActivity open(long id, boolean full) {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)
				.putExtra(ChatActivity.PARAM_CONTACT_ID, id).putExtra(ChatActivity.PARAM_FULL_HISTORY, full)).setup().get();
		idle();
		return chat;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the list to hold n rows. */
	private static ListView rows(android.app.Activity a, int id, int n) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		for (int i = 0; list.getCount() < n && i < 100; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(n, list.getCount());
		return list;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void titleShowsStatusOrNotConnectedAndOfflineSendIsRefused() throws Exception {
		long id = start();
		assertEquals("echo 0 (Online)", text(open(id, false), R.id.chat_title));
		echo.getAccount().setStatus(Status.OFFLINE);
		ChatActivity chat = open(id, false);
		assertEquals("echo 0 (не подключено)", text(chat, R.id.chat_title));
		assertFalse(chat.findViewById(R.id.chat_send).isEnabled());
		EditText field = (EditText) chat.findViewById(R.id.chat_message);
		field.setText("hi");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("hi", field.getText().toString());
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void buttonAndEnterSendAndEchoesComeGroupedBySender() throws Exception {
		ChatActivity chat = open(start(), false);
		EditText field = (EditText) chat.findViewById(R.id.chat_message);
		field.setText("one");
		chat.findViewById(R.id.chat_send).performClick();
		field.setText("two");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", field.getText().toString());
		ListView list = rows(chat, R.id.chat_list, 4);
		String[] rows = { "Meone", "Metwo", "echo 0", "echo 0" };
		for (int i = 0; i < 4; i++) {
			View row = row(list, i);
			assertTrue((text(row, R.id.msg_nick) + text(row, R.id.msg_text)).startsWith(rows[i]));
			// a row from the sender of the row above, within the interval, joins it without a header
			assertEquals(i % 2 == 0, row.findViewById(R.id.message_header_block).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void reopenedChatShowsTheUnreadAndTheChatsTabTheFullHistory() throws Exception {
		long id = start();
		service.setStringPref(QipHistory.PREF_GET_MSGS_COUNT, "1");
		echo.getAccount().sendMessage(echo.getUid(), "a");
		echo.getAccount().sendMessage(echo.getUid(), "b");
		for (int i = 0; service.getHistory().getSize(echo) < 4 && i < 100; i++)
			Thread.sleep(50);
		ListView list = rows(open(id, false), R.id.chat_list, 2);
		// the two unread echoes, though the count asks for one
		assertEquals("echo 0echo 0", text(row(list, 0), R.id.msg_nick) + text(row(list, 1), R.id.msg_nick));

		main.getTabHost().setCurrentTab(2);
		idle();
		ListView chats = rows(main.getCurrentActivity(), android.R.id.list, 1);
		chats.performItemClick(row(chats, 0), 0, 0);
		Intent full = shadowOf(main.getApplication()).getNextStartedActivity();
		assertTrue(full.getBooleanExtra(ChatActivity.PARAM_FULL_HISTORY, false));
		rows(Robolectric.buildActivity(ChatActivity.class, full).setup().get(), R.id.chat_list, 4);
	}

	@Test
	public void smileyPickerInsertsAtTheCursorAndCodesShowAnimated() throws Exception {
		ChatActivity chat = open(start(), false);
		EditText field = (EditText) chat.findViewById(R.id.chat_message);
		field.setText("ab");
		field.setSelection(1);
		chat.findViewById(R.id.chat_smileys).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_smileys);
		String code = ((ru.ralnerel.util.SmileyManager.Smiley) grid.getItemAtPosition(0)).getDefaultCode();
		grid.performItemClick(null, 0, 0);
		assertEquals("a" + code + "b", field.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		chat.onContextItemSelected(new RoboMenuItem(R.string.context_smiley));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		field.setText(";-)");
		chat.findViewById(R.id.chat_send).performClick();
		ListView list = rows(chat, R.id.chat_list, 1);
		Spanned shown = (Spanned) ((TextView) row(list, 0).findViewById(R.id.msg_text)).getText();
		ru.ralnerel.util.SmileyManager.SmileySpan smiley = shown.getSpans(0, 3, ru.ralnerel.util.SmileyManager.SmileySpan.class)[0];
		Object first = smiley.getDrawable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotSame(first, smiley.getDrawable());
	}

	@Test
	public void messageMenuCopiesAndCites() throws Exception {
		ChatActivity chat = open(start(), false);
		EditText field = (EditText) chat.findViewById(R.id.chat_message);
		field.setText("quote me");
		chat.findViewById(R.id.chat_send).performClick();
		rows(chat, R.id.chat_list, 1);
		chat.onContextItemSelected(rowItem(R.string.context_copy, 0));
		assertEquals("quote me", ((ClipboardManager) chat.getSystemService(ChatActivity.CLIPBOARD_SERVICE)).getText().toString());
		chat.onContextItemSelected(rowItem(R.string.context_cite, 0));
		assertEquals(">> quote me", field.getText().toString());
	}

	@Test
	public void openingTheChatClearsItsUnreadMark() throws Exception {
		long id = start();
		echo.getAccount().sendMessage(echo.getUid(), "hi");
		for (int i = 0; !echo.hasUnread() && i < 100; i++)
			Thread.sleep(50);
		idle();
		open(id, false);
		assertFalse(echo.hasUnread());
		assertSame(null, shadowOf((android.app.NotificationManager) main.getSystemService(MainActivity.NOTIFICATION_SERVICE))
				.getNotification(R.string.misc_qip_receiver));
	}

	@Test
	public void chatsTabListsNewestFirstReopensAndCloses() throws Exception {
		long id = start();
		echoed(echo, "first");
		echoed(echo("you"), "second");
		main.getTabHost().setCurrentTab(2);
		idle();
		ChatListTab tab = (ChatListTab) main.getCurrentActivity();
		ListView chats = rows(tab, android.R.id.list, 2);
		assertEquals("second", text(row(chats, 0), R.id.slate_item_txt_state));
		assertEquals("first", text(row(chats, 1), R.id.slate_item_txt_state));
		assertTrue(text(row(chats, 1), R.id.slate_item_txt_misc).matches("\\d\\d:\\d\\d:\\d\\d"));
		chats.performItemClick(row(chats, 1), 1, 1);
		Intent reopen = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(id, reopen.getLongExtra(ChatActivity.PARAM_CONTACT_ID, -1));
		assertTrue(reopen.getBooleanExtra(ChatActivity.PARAM_FULL_HISTORY, false));

		tab.onContextItemSelected(rowItem(R.string.option_close_chat, 0));
		assertEquals("first", text(row(rows(tab, android.R.id.list, 1), 0), R.id.slate_item_txt_state));
		tab.onOptionsItemSelected(new RoboMenuItem(R.string.option_close_all_chats));
		rows(tab, android.R.id.list, 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.no_chats).getVisibility());
	}

	@Test
	public void historyOnExternalStorageIsLoadedAfterARestart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_history_usestorage_key), true).commit();
		start();
		service.getDao().save(echo.getAccount().getConfig());
		echoed(echo, "kept");
		QipService restarted = Robolectric.buildService(QipService.class).create().get();
		Account<?, ?, ?> account = restarted.getIm().getAvailableAccounts(false)[0];
		AbstractContact<?> contact = restarted.getHistory().getContacts().iterator().next();
		assertSame(account, contact.getAccount());
		assertEquals("echo 0", contact.getScreenName());
		assertEquals(2, restarted.getHistory().getMessages(contact, false).size());
		assertEquals("kept", restarted.getHistory().getLastMessage(contact).getBody());
	}
}
