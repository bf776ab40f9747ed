/*
 * Exercises the accounts tab that MainActivity shows on launch, through its account dialog, menus,
 * list rows and header. Each test launches the app and keeps the tab, its bound QipService and the
 * AccountManager. It then adds, edits or removes accounts, changes a status for one account or for
 * all, restarts the service, or exits. Accounts connect on other threads, so helpers poll with
 * short sleeps and idle the main looper before reading rows, the header text and the configs
 * stored by the service's DAO. PreparedDialogs replaces Robolectric's Activity shadow so a managed
 * dialog is prepared again each time it is shown.
 */
package ru.ralnerel.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.ralnerel.MainActivity;
import ru.ralnerel.QipService;
import ru.ralnerel.R;
import ru.ralnerel.Start;
import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AccountsTabTest.PreparedDialogs.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class AccountsTabTest {
	private MainActivity main;
	private AccountListTab tab;
	private QipService service;
	private AccountManager im;
	// The account dialog shown at launch; later enter calls and reopen checks all use this same
	// Dialog object.
	private Dialog accountDialog;

	@Before
	public void launch() throws Exception {
		main = Start.launch();
		tab = (AccountListTab) main.getCurrentActivity();
		service = tab.getService();
		im = tab.getIm();
		// with no accounts the account dialog opens by itself
		accountDialog = ShadowDialog.getLatestDialog();
	}

	@Test
	public void addRefusesAnEmptyOrAMismatchedLoginAndCompletesAJabberDomain() throws Exception {
		assertTrue(accountDialog.isShowing());
		// An empty twitter login is refused with an alert, and the password field is disabled for
		// that network.
		enter("twitter", "", "");
		assertFalse(accountDialog.findViewById(R.id.dialog_account_password).isEnabled());
		assertAlert(R.string.error_pass_login_empty);
		// "alice" is not a valid ICQ uid, so the manager still has no account.
		enter("icq", "alice", "secret");
		assertAlert(R.string.error_uid_invalid);
		assertEquals(0, im.getAvailableAccounts(false).length);

		enter("qip", "alice", "secret");
		assertFalse(accountDialog.isShowing());
		assertEquals("alice@ralnerel.ru", im.getAvailableAccounts(false)[0].getConfig().getLogin());
		// the row shows a Jabber-family login without its domain
		assertEquals("alice", title(0));
		assertEquals("alice@ralnerel.ru", stored().get(0).getLogin());

		// Menu.FIRST is the add option; it reopens the same dialog with the login field cleared.
		tab.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		assertTrue(accountDialog.isShowing());
		assertEquals("", login().getText().toString());
	}

	@Test
	public void tapOnAnAccountAppliesAStatusOfItsNetwork() throws Exception {
		Account<?, ?, ?> echo = addEcho();
		// Position 1, because the list header sits at position 0.
		list().performItemClick(row(0), 1, 0);
		ListView statuses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_change_status_list);
		// The per-account picker offers just two statuses for the echo network, while the global
		// picker lists every Status value.
		assertEquals(2, statuses.getCount());
		statuses.performItemClick(null, 0, 0);
		assertShown(0, R.string.status_online, R.drawable.ic_echo_online);
		assertEquals(3, echo.getAccountState());
	}

	@Test
	public void globalStatusFromTheHeaderAndTheOptionGoesToEveryAccount() throws Exception {
		Account<?, ?, ?> echo = addEcho();
		tab.findViewById(R.id.global_status).performClick();
		chooseGlobal(Status.ONLINE);
		assertShown(0, R.string.status_online, R.drawable.ic_echo_online);

		// Menu.FIRST + 2 opens the same global picker as tapping the header's global_status view.
		tab.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		chooseGlobal(Status.OFFLINE);
		assertShown(0, R.string.status_offline, R.drawable.ic_echo_offline);
		assertEquals(0, echo.getAccountState());
	}

	@Test
	public void editFillsTheDialogAndSavesTheAccount() throws Exception {
		Account<?, ?, ?> echo = addEcho();
		// Context item 1 on row 0 opens the account dialog filled with that account's login.
		tab.onContextItemSelected(contextItem(1));
		assertEquals("me", login().getText().toString());
		enter(null, "you", "other");
		assertEquals("you", title(0));
		// The edit is checked in three places: the row title, the config stored by the DAO and the
		// live account's local user.
		AccountConfig saved = stored().get(0);
		assertEquals("you other", saved.getLogin() + " " + saved.getPassword());
		assertEquals("you", echo.getLocalUser().getUid());
	}

	@Test
	public void removeAsksAndThenTakesTheAccountOffAndOffline() throws Exception {
		Account<?, ?, ?> echo = addEcho();
		// Brought online first so that removal has a live connection to end; waitFor polls until
		// state 3.
		echo.setStatus(Status.ONLINE);
		waitFor(echo, 3);
		tab.onContextItemSelected(contextItem(2));
		// Removal only happens once the confirmation alert's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(echo, 0);
		// One row left, the header, with no account rows.
		assertEquals(1, list().getCount());
		assertEquals(0, im.getAvailableAccounts(false).length);
		assertEquals(0, stored().size());
		assertEquals(Status.OFFLINE, echo.getStatus());
	}

	@Test
	public void accountsAreListedAgainAfterTheServiceRestarts() throws Exception {
		addEcho();
		tab.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		enter("qip", "alice", "secret");
		// The first service is destroyed. A new one is built and registered for bindService, so
		// the next MainActivity binds to it and must list the accounts saved by the first.
		service.onDestroy();

		Application app = RuntimeEnvironment.getApplication();
		QipService restarted = Robolectric.buildService(QipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QipService.class), restarted.onBind(null));
		// A fresh MainActivity whose current tab is bound to the restarted service.
		tab = (AccountListTab) Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentActivity();
		idle();
		assertShown(0, R.string.status_offline, R.drawable.ic_echo_offline);
		// Rows keep the order the accounts were added: echo first, then qip.
		assertShown(1, R.string.status_offline, R.drawable.ic_jbrqip_stoffline);
		assertEquals("alice", title(1));
	}

	@Test
	public void exitClosesTheChatFinishesAndStopsTheService() throws Exception {
		Account<?, ?, ?> echo = addEcho();
		echo.setStatus(Status.ONLINE);
		waitFor(echo, 3);
		// A chat on the echo account's first contact, so exit has an open chat to close.
		Intent open = new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID,
				service.getContactId(echo.getContactList().get(0)));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		idle();

		// Menu.FIRST + 1 is exit.
		tab.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		assertTrue(chat.isFinishing());
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// Adds an echo account through the dialog; every caller does this before adding any other
	// account, so it is at index 0.
	private Account<?, ?, ?> addEcho() {
		enter("echo", "me", "secret");
		return im.getAvailableAccounts(false)[0];
	}

	// Fills in and confirms the account dialog via Start.enter, then idles so the list and any
	// alert update.
	private void enter(String network, String login, String password) {
		Start.enter(accountDialog, network, login, password);
		idle();
	}

	private EditText login() {
		return (EditText) accountDialog.findViewById(R.id.dialog_account_login);
	}

	// Compares the newest alert's message with the string resource. It then dismisses the alert so
	// a later check finds the next one.
	private void assertAlert(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(message), shadowOf(alert).getMessage().toString());
		alert.dismiss();
	}

	// Assumes the global list holds every Status in declaration order, so a status's ordinal is
	// its row; the count check guards the length.
	private void chooseGlobal(Status status) {
		ListView statuses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_change_status_list);
		assertEquals(Status.values().length, statuses.getCount());
		statuses.performItemClick(null, status.ordinal(), 0);
	}

	// A menu item whose menu info points at row 0, list position 1 after the header, as a long
	// press on the first account would give.
	private RoboMenuItem contextItem(int id) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row(0), 1, 0);
			}
		};
	}

	// Configs as persisted by the service's DAO, compared against the live AccountManager.
	private List<AccountConfig> stored() {
		return service.getDao().loadAccountConfigs(im);
	}

	private ListView list() {
		// The ListView is the first child of the tab's content view.
		return (ListView) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Idles first so pending adapter changes are laid out. The child index is account + 1; for
	// example, account 0 is child 1.
	private View row(int account) {
		idle();
		// the header comes first
		return list().getChildAt(account + 1);
	}

	private CharSequence title(int account) {
		return ((TextView) row(account).findViewById(R.id.slate_item_txt_title)).getText();
	}

	/**
	 * Waits until the account's row and the header show the status, then checks the row's icon.
	 */
	private void assertShown(int account, int status, int icon) throws InterruptedException {
		// Polls up to 100 times at 50 ms. state() idles the looper through row() on each pass, so
		// updates posted from other threads get applied.
		String shown = tab.getString(status);
		for (int i = 0; i < 100 && !(shown.equals(state(account)) && shown.equals(header())); i++)
			Thread.sleep(50);
		assertEquals(shown, state(account));
		assertEquals(shown, header());
		assertEquals(icon, shadowOf(((ImageView) row(account).findViewById(R.id.slate_item_img_main)).getDrawable())
				.getCreatedFromResId());
	}

	private String state(int account) {
		return ((TextView) row(account).findViewById(R.id.slate_item_txt_state)).getText().toString();
	}

	private String header() {
		return ((TextView) tab.findViewById(R.id.text_status)).getText().toString();
	}

	// Polls the state for about 5 s, then idles so UI work posted by the change has run before the
	// assertion.
	private void waitFor(Account<?, ?, ?> account, int state) throws InterruptedException {
		for (int i = 0; account.getAccountState() != state && i < 100; i++)
			Thread.sleep(50);
		idle();
		assertEquals(state, account.getAccountState());
	}

	// Runs the tasks already queued on the main looper; work posted later needs another call.
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The platform prepares a managed dialog each time it is shown; Robolectric's shadow only when
	 * it is created.
	 */
	@Implements(Activity.class)
	public static class PreparedDialogs extends Start.RealParent {
		/**
		 * The real Activity behind this shadow, needed to call its protected onPrepareDialog by
		 * reflection.
		 */
		@RealObject
		private Activity activity;

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// getDialogById is null until the dialog has been created once; Robolectric's shadow
			// prepares it at creation, so only an existing dialog is prepared here.
			Dialog dialog = getDialogById(id);
			if (dialog != null)
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			// Preparation has to come before this call so the shown dialog already holds the
			// prepared contents.
			return super.showDialog(id, args);
		}
	}
}
