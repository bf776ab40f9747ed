/*
 * Drives the Contacts tab of the running app through Robolectric, with an Echo account and two
 * Jabber logins that add each other, and checks rows, counts, icons, menus and dialogs. Each test
 * calls open() to start the app, then contacts() to show the tab, and only then can row(), await()
 * and s() be used, since they read tab and list. Accounts are brought online with online() or
 * jabber(), and the UI is polled through row() and await() until server pushes show up. The @After
 * step takes every account of im offline.
 */
package ru.ralnerel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ralnerel.MainActivity;
import ru.ralnerel.QipTabActivity;
import ru.ralnerel.R;
import ru.ralnerel.Start;
import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.impl.Harness;
import ru.ralnerel.im.impl.jabber.JabberAccount;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;
import ru.ralnerel.im.services.ImGroup;

/** The Contacts tab driven as a user would: Echo, and two Jabber accounts on the local prosody. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = { Start.RealParent.class, Start.RealActivityGroup.class,
		Start.RealTabActivity.class, Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class ContactsTabTest {
	// The two Jabber logins; each is added as an account and as a contact of the other, and their
	// rows are found by the titles "alice" and "bob".
	private static final String ALICE = "alice@livejournal.com", BOB = "bob@livejournal.com";
	// main and im are set by open(), tab and list by contacts(), alice and bob by jabber(), and
	// form by enter().
	private MainActivity main;
	private AccountManager im;
	private ContactListTab tab;
	private ExpandableListView list;
	private Account<?, ?, ?> alice, bob;
	private Dialog form;

	/** The app started on its first tab; the Contacts tab loads when first shown. */
	private void open() throws Exception {
		main = Start.launch();
		// The IM layer is taken from the tab that is first shown at launch, before the Contacts
		// tab exists.
		im = ((QipTabActivity) main.getCurrentActivity()).getIm();
	}

	private void contacts() {
		// Tab index 1 is the Contacts tab; idling the main looper lets the tab activity be created
		// before it is cast and searched.
		main.getTabHost().setCurrentTab(1);
		idle();
		tab = (ContactListTab) main.getCurrentActivity();
		list = (ExpandableListView) tab.findViewById(android.R.id.list);
	}

	@After
	public void offline() {
		// Uses im, so every test must call open() before it can end.
		im.setStatus(Status.OFFLINE);
	}

	@Test
	public void groupsShowCountsAndIconsAndFollowChangesLive() throws Exception {
		open();
		online("echo", "me");
		jabber();
		alice.addGroup("Work");
		alice.addContact(BOB, "Work");
		bob.addGroup("Work");
		bob.addContact(ALICE, "Work");
		Thread.sleep(500);
		contacts();
		await("alice");
		await("bob");
		// one group for both accounts
		assertTrue(counts(row("Work")).endsWith("/2"));
		// The no-group row holds only the Echo contact, which is online, hence one of one.
		assertEquals("1/1", counts(row(s(R.string.misc_no_group))));
		// a group added live joins the one of its name
		alice.addGroup("Home");
		bob.addGroup("Home");
		await("Home");
		// Work, Home and the no-group row: the two Home groups count as one.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		bob.removeGroup("Home");
		// The row stays because alice still has a group named Home.
		assertTrue(row("Home") != null);
		alice.sendAuthRequest(BOB);
		Thread.sleep(500);
		bob.sendAuthReply(ALICE, true);
		bob.setStatus(Status.AWAY);
		String away = s(R.string.status_away);
		// Polls up to 100 times at 50 ms, about five seconds, for bob's away state to reach
		// alice's row.
		for (int i = 0; !away.equals(text(row("bob"), R.id.slate_item_txt_state)) && i < 100; i++)
			Thread.sleep(50);
		assertEquals(away, text(row("bob"), R.id.slate_item_txt_state));
		// Once bob's presence is shown, the first figure of Work rises to 1 while the total stays
		// at 2.
		assertEquals("1/2", counts(row("Work")));
		// his granted reply waits unread
		assertEquals(R.drawable.ic_message, icon(row("bob")));
		assertEquals(R.drawable.ic_echo_online, icon(row("echo 0")));
	}

	@Test
	public void flatModeAndHideOfflineFollowTheirSettings() throws Exception {
		// The settings are committed before open() so the tab reads them when it first loads.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_contacts_flat", true).putBoolean("settings_contacts_hide_offline", true).commit();
		open();
		contacts();
		online("echo", "me");
		jabber();
		alice.addGroup("Work");
		alice.addContact(BOB, "Work");
		// In flat mode the list is one group titled with misc_onliners.
		View root = await(s(R.string.misc_onliners));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// bob has not granted alice authorisation, so with hide-offline on his row is absent while
		// the Echo row shows.
		assertTrue(row("echo 0") != null && row("bob") == null);
		// The onliners group has no context menu, so no titles come back.
		assertTrue(menu(root, null).isEmpty());
	}

	@Test
	public void tapOnAContactOpensItsChat() throws Exception {
		open();
		contacts();
		online("echo", "me");
		View echo = await("echo 0");
		// A tap on the Echo row should start ChatActivity.
		list.performItemClick(echo, list.getPositionForView(echo), 0);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The intent must carry the service's id for the contact held in the row's tag; -1 stands
		// in if the extra is missing and would fail the match.
		assertEquals(tab.getService().getContactId((AbstractContact<?>) echo.getTag()),
				Long.valueOf(chat.getLongExtra(ChatActivity.PARAM_CONTACT_ID, -1)));
	}

	@Test
	public void echoRefusalShowsAsTheErrorAlert() throws Exception {
		open();
		contacts();
		online("echo", "me");
		menu(await("echo 0"), s(R.string.option_rename));
		// OK is pressed in the rename dialog; the Echo account refuses the rename, and the refusal
		// comes back as an error alert.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contact_rename_ok).performClick();
		assertEquals(s(R.string.error_unsupported), alert());
	}

	@Test
	public void optionsAddAGroupAndAContactOnlyWhileOnline() throws Exception {
		open();
		contacts();
		// With no account online, option() reports the options menu as hidden.
		assertFalse(option(null));
		jabber();
		assertTrue(option(s(R.string.option_group_add)));
		pick(R.id.dialog_group_add_account, alice);
		// An empty name raises the error alert, and enter() keeps the group form so the next call
		// can retry in it.
		enter(R.id.dialog_group_add_login, "", R.id.dialog_group_add_ok);
		assertEquals(s(R.string.error_name_empty), alert());
		enter(R.id.dialog_group_add_login, "Work", R.id.dialog_group_add_ok);
		await("Work");

		option(s(R.string.option_contact_add));
		pick(R.id.dialog_contact_add_account, alice);
		enter(R.id.dialog_contact_add_login, "", R.id.dialog_contact_add_ok);
		assertEquals(s(R.string.error_uid_empty), alert());
		enter(R.id.dialog_contact_add_login, BOB, R.id.dialog_contact_add_ok);
		await("bob");
		// Work is the only group alice has after jabber() empties her groups, and the new contact
		// ends up in it.
		assertEquals("Work", alice.getContactByUid(BOB).getGroup().getName());
	}

	@Test
	public void groupMenuRenamesAndRemovesButNotTheDummyGroup() throws Exception {
		open();
		contacts();
		online("echo", "me");
		jabber();
		alice.addGroup("Work");
		alice.addGroup("Home");
		alice.addContact(BOB, "Work");
		await("bob");
		// The dummy no-group row offers no context menu.
		assertTrue(menu(row(s(R.string.misc_no_group)), null).isEmpty());
		menu(row("Work"), s(R.string.option_rename));
		enter(R.id.dialog_group_rename_name, "Office", R.id.dialog_group_rename_ok);
		await("Office");
		// Home has no contacts; removing it needs the confirmation that yes() gives.
		menu(await("Home"), s(R.string.option_remove));
		yes();
		assertNull(row("Home"));
		// Renaming Work to Office carries bob along with it.
		assertEquals("Office", alice.getContactByUid(BOB).getGroup().getName());
	}

	@Test
	public void contactMenuRenamesMovesAsksAuthorisationAddsAndRemoves() throws Exception {
		open();
		contacts();
		jabber();
		alice.addGroup("Work");
		alice.addGroup("Home");
		alice.addContact(BOB, "Work");
		menu(await("bob"), s(R.string.option_rename));
		enter(R.id.dialog_contact_rename_name, "Bobby", R.id.dialog_contact_rename_ok);
		menu(await("Bobby"), s(R.string.option_change_group));
		ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_change_group_list);
		// alice has Work and Home, and Bobby is in Work, so only one group is offered; item 0
		// moves him to Home.
		assertEquals(1, groups.getCount());
		groups.performItemClick(null, 0, 0);
		// Polls up to about five seconds for the server to apply the move.
		for (int i = 0; !"Home".equals(alice.getContactByUid(BOB).getGroup().getName()) && i < 100; i++)
			Thread.sleep(50);
		// the row moves with it at once
		assertEquals("Home", groupAbove("Bobby"));
		// bob hears the request and sees alice, not in his list: he may only add her
		menu(row("Bobby"), s(R.string.option_request_auth));
		assertEquals(s(R.string.auth_sent), ShadowToast.getTextOfLatestToast());
		// bob's list shows alice with a single menu entry, Add, which is chosen.
		assertEquals(1, menu(await("alice"), s(R.string.option_add)).size());
		Dialog d = ShadowDialog.getLatestDialog();
		// The add dialog opens with bob's account already selected.
		assertEquals(bob, ((Spinner) d.findViewById(R.id.dialog_contact_add_account)).getSelectedItem());
		enter(R.id.dialog_contact_add_login, ALICE, R.id.dialog_contact_add_ok);
		// Polls until the roster push marks alice as in bob's list.
		for (int i = 0; !bob.getContactByUid(ALICE).isInList() && i < 100; i++)
			Thread.sleep(50);
		assertTrue(bob.getContactByUid(ALICE).isInList());
		menu(row("Bobby"), s(R.string.option_remove));
		// Confirms the removal; the loop that follows waits for the row to go.
		yes();
		for (int i = 0; row("Bobby") != null && i < 100; i++)
			Thread.sleep(50);
		assertNull(row("Bobby"));
	}

	@Test
	public void aContactRemovedByAnotherClientOfTheUserLeavesTheList() throws Exception {
		open();
		contacts();
		jabber();
		alice.addContact(BOB, null);
		await("bob");
		// A second InstantMessenger outside the app logs in as alice, acting as another client of
		// the same user.
		Harness other = new Harness();
		other.im.register("livejournal", JabberAccount.class, new Status[] { Status.ONLINE, Status.OFFLINE }, "LJ", "");
		AccountConfig config = new AccountConfig();
		config.setProtocol(other.im.getProtocol("livejournal"));
		config.setLogin(ALICE);
		config.setPassword("secret");
		Account<?, ?, ?> client = other.im.addAccount(config);
		client.setStatus(Status.ONLINE);
		// Waits until that client has received a roster that contains bob before it removes him.
		for (int i = 0; client.getContactByUid(BOB) == null && i < 100; i++)
			Thread.sleep(50);
		client.removeContact(BOB);
		for (int i = 0; row("bob") != null && i < 100; i++)
			Thread.sleep(50);
		assertNull(row("bob"));
		assertNull(alice.getContactByUid(BOB));
		// The removal empties alice's list in the app, but her account stays in state 3.
		assertEquals(3, alice.getAccountState());
		// The @After step only touches the app's im, so this client goes offline here.
		client.setStatus(Status.OFFLINE);
	}

	@Test
	public void contactsSortByTheChosenColumn() throws Exception {
		// Flat mode puts both rows in one group and hide-offline is off, so offline bob still
		// shows and the order can be compared.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_contacts_flat", true).putBoolean("settings_contacts_hide_offline", false)
				.putString("settings_general_sortcolumn", "name").commit();
		open();
		contacts();
		online("echo", "me");
		jabber();
		alice.addContact(BOB, null);
		await("bob");
		// bob, offline, before the online echo 0
		assertTrue(list.indexOfChild(row("bob")) < list.indexOfChild(row("echo 0")));
	}

	// Adds an account for the network with the password "secret", asks it to go online and polls
	// up to 200 times at 50 ms, about ten seconds, for state 3; it returns the account even if
	// that state never comes.
	private Account<?, ?, ?> online(String network, String login) throws Exception {
		AccountConfig config = new AccountConfig();
		config.setProtocol(im.getProtocol(network));
		config.setLogin(login);
		config.setPassword("secret");
		Account<?, ?, ?> a = im.addAccount(config);
		a.setStatus(Status.ONLINE);
		for (int i = 0; a.getAccountState() != 3 && i < 200; i++)
			Thread.sleep(50);
		// Lets the main looper handle what the login posted before the caller looks at the UI.
		idle();
		return a;
	}

	/** alice and bob online, their rosters and groups emptied of what earlier runs left. */
	private void jabber() throws Exception {
		alice = online("livejournal", ALICE);
		bob = online("livejournal", BOB);
		// Leaves a second for the rosters to arrive before they are emptied.
		Thread.sleep(1000); // their rosters
		// Each list is walked as a copy while contacts are removed from the account.
		for (Account<?, ?, ?> a : new Account<?, ?, ?>[] { alice, bob })
			for (AbstractContact<?> c : new ArrayList<AbstractContact<?>>(a.getContactList()))
				a.removeContact(c.getUid());
		// Waits up to about five seconds for the server to confirm every removal; groups are
		// cleared only after that.
		for (int i = 0; alice.getContactList().size() + bob.getContactList().size() > 0 && i < 100; i++)
			Thread.sleep(50);
		for (Account<?, ?, ?> a : new Account<?, ?, ?>[] { alice, bob })
			for (AbstractGroup g : new ArrayList<AbstractGroup>(a.getGroupList()))
				a.removeGroup(g.getName());
		idle();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, where listener callbacks reach the UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown row (group or contact) titled text, or null. */
	private View row(String text) {
		idle();
		// Measuring and laying the list out at 360 by 2000 pixels makes it create a child view for
		// each visible row, and only those children are searched.
		list.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 360, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// A row tagged with an ImGroup is a group row, titled in group_name; every other row
			// is a contact titled in slate_item_txt_title.
			int id = v.getTag() instanceof ImGroup ? R.id.group_name : R.id.slate_item_txt_title;
			if (text(v, id).equals(text))
				return v;
		}
		return null;
	}

	private View await(String text) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds; returns null if the row never
		// appears.
		for (int i = 0; row(text) == null && i < 200; i++)
			Thread.sleep(50);
		return row(text);
	}

	/** The title of the group row above the row titled text. */
	private String groupAbove(String text) {
		// If the row is absent, indexOfChild gives -1, the loop never runs and null comes back.
		for (int i = list.indexOfChild(row(text)); i >= 0; i--)
			if (list.getChildAt(i).getTag() instanceof ImGroup)
				return text(list.getChildAt(i), R.id.group_name);
		return null;
	}

	private String counts(View group) {
		return text(group, R.id.group_counts);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int icon(View contact) {
		// Robolectric records which resource a drawable was built from, so the icon can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) contact.findViewById(R.id.slate_item_img_main)).getDrawable()).getCreatedFromResId();
	}

	private String s(int id) {
		return tab.getString(id);
	}

	/** Types text into the latest form's field and presses its button (an error alert leaves the form open). */
	private void enter(int field, String text, int ok) {
		Dialog d = ShadowDialog.getLatestDialog();
		// An AlertDialog on top is the error alert from the previous press, so the form remembered
		// from that press is used again.
		form = d instanceof AlertDialog ? form : d;
		((EditText) form.findViewById(field)).setText(text);
		form.findViewById(ok).performClick();
	}

	private void yes() {
		// Presses the positive button of the newest alert, the confirmation that removals ask for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String alert() {
		// Idling first lets an alert posted to the main looper appear before its message is read.
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void pick(int id, Account<?, ?, ?> account) {
		Spinner spinner = (Spinner) ShadowDialog.getLatestDialog().findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i) == account)
				spinner.setSelection(i);
	}

	/** A long press on the row: the context menu's titles; the one titled pick is chosen. */
	private List<String> menu(View row, String pick) {
		// Clearing the latest alert means that a row with no context menu yields null here and an
		// empty list, rather than the previous menu.
		ShadowAlertDialog.reset();
		list.showContextMenuForChild(row);
		idle();
		List<String> titles = new ArrayList<String>();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		if (menu == null)
			return titles;
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		if (pick != null)
			menu.getListView().performItemClick(null, titles.indexOf(pick), 0);
		idle();
		return titles;
	}

	/** The options menu as the window builds it: false while hidden; else the item titled pick is chosen. */
	private boolean option(String pick) {
		RoboMenu menu = new RoboMenu(tab);
		// Builds the menu as the window would; onPreparePanel returns false while the tab hides
		// its options.
		tab.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		if (!tab.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
			return false;
		// Only items whose title equals pick are selected, so a null pick selects nothing.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(pick))
				tab.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		idle();
		return true;
	}
}
