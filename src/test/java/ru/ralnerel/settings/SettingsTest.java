/*
 * Drives the app's settings tab under Robolectric through the same taps and dialog presses a user
 * makes. Each test checks both the saved SharedPreferences and the state the app acts on at once.
 * open() launches MainActivity through Start, takes the QipService from the current activity and
 * switches to tab 3. click() and type() rely on the tab that open() sets, so every test calls
 * open() first. Each helper idles the main looper after acting, so posted work runs before the
 * assertions. Service fields are read through ReflectionHelpers, and static flags are read
 * directly.
 */
package ru.ralnerel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPowerManager;

import ru.ralnerel.MainActivity;
import ru.ralnerel.QipActivity;
import ru.ralnerel.QipService;
import ru.ralnerel.R;
import ru.ralnerel.Start;
import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.chats.MessageListAdapter;
import ru.ralnerel.contacts.ContactListTab;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class SettingsTest {
	private MainActivity main;
	private SettingsTab tab;
	private QipService service;

	private SettingsTab open() throws Exception {
		main = Start.launch();
		// The service is taken from the first tab's activity before switching, for the tests that
		// inspect its fields.
		service = ((QipActivity) main.getCurrentActivity()).getService();
		// The cast on the return line fails unless tab 3 holds a SettingsTab.
		main.getTabHost().setCurrentTab(3);
		// Idling the main looper lets the tab activity be created before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return tab = (SettingsTab) main.getCurrentActivity();
	}

	/** A tap on the preference's row, as a user makes it. */
	private Preference click(int key) {
		// The preference is looked up by the string of its key resource.
		Preference pref = tab.findPreference(tab.getString(key));
		ListView list = tab.getListView();
		// The row is found by identity with the preference object. If the row is not on the list,
		// nothing is clicked, though the preference is still returned.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == pref)
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		return pref;
	}

	/** Types a value into an edit preference's dialog and presses OK. */
	private void type(int key, String value) {
		EditTextPreference pref = (EditTextPreference) click(key);
		// The click above opened the preference's dialog, so its edit text exists here.
		pref.getEditText().setText(value);
		((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(tab);
	}

	@Test
	public void eachSwitchIsSavedAndActedOn() throws Exception {
		// Storage is mounted so the history-on-storage switch is enabled;
		// historyOnStorageIsOffWithoutStorage shows that it is disabled otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		int[] keys = { R.string.settings_general_prevsleep_key, R.string.settings_general_led_key,
				R.string.settings_contacts_flat_key, R.string.settings_contacts_hide_offline_key,
				R.string.settings_chat_send_on_enter_key, R.string.settings_chat_use_smileys_key,
				R.string.settings_jabber_usesystemdns_key };
		boolean[] before = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Each value is read before its own click, with false for an unset key, so the test
			// does not depend on the defaults.
			before[i] = prefs().getBoolean(tab.getString(keys[i]), false);
			click(keys[i]);
		}
		for (int i = 0; i < keys.length; i++)
			assertEquals(!before[i], prefs().getBoolean(tab.getString(keys[i]), false));
		// acted on at once: the screen kept on, the contact list and the chat window told
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(ContactListTab.flatMode && ContactListTab.hideOffline);
		assertFalse(ChatActivity.sendOnEnter);
		// With smileys switched off, the animated smileys preference is disabled.
		assertFalse(tab.findPreference(tab.getString(R.string.settings_chat_animated_smileys_key)).isEnabled());

		click(R.string.settings_general_sortcolumn_key);
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picking the second choice saves element 1 of the values array, not its label.
		shadowOf(choices).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tab.getResources().getStringArray(R.array.settings_general_sortcolumn_values)[1],
				prefs().getString(tab.getString(R.string.settings_general_sortcolumn_key), null));

		click(R.string.settings_history_usestorage_key);
		assertTrue(prefs().getBoolean(tab.getString(R.string.settings_history_usestorage_key), false));
		// Turning on history storage saves the switch and shows the restart message.
		assertEquals(tab.getString(R.string.settings_restart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		click(R.string.settings_general_notifications_key);
		// The notifications row opens NotificationSettingsScreen as a new activity instead of
		// changing a value.
		assertEquals(NotificationSettingsScreen.class.getName(),
				shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiLockAndVibrationChangesReachTheService() throws Exception {
		open();
		// A connectivity broadcast for a connected wifi network makes the service take its wifi
		// lock, which the next assertion checks.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		tab.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReflectionHelpers.getField(service, "wifiLock"));
		click(R.string.settings_general_acquire_wifi_key);
		click(R.string.settings_general_vibrate_key);
		// Flipping the acquire-wifi switch makes the service release the lock at once.
		assertNull(ReflectionHelpers.getField(service, "wifiLock"));
		// the service rereads its sound settings: no vibration from the next event on
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "sounds"), "useVibration"));
	}

	@Test
	public void countsAndDnsServerAreSavedAndActedOn() throws Exception {
		open();
		type(R.string.settings_jabber_customdns_key, "10.0.0.1");
		// A message count of 7 is stored as the string "7".
		type(R.string.settings_history_msgcount_key, "7");
		type(R.string.settings_chat_group_interval_key, "5");
		assertEquals("10.0.0.1 7", prefs().getString(tab.getString(R.string.settings_jabber_customdns_key), null) + " "
				+ prefs().getString(tab.getString(R.string.settings_history_msgcount_key), null));
		// The group interval is taken in minutes: 5 becomes 5 × 60 × 1000 = 300000 ms on
		// MessageListAdapter.
		assertEquals(5 * 60 * 1000L, MessageListAdapter.detachTimeout);
	}

	@Test
	public void refusedValueShowsItsErrorAndIsNotSaved() throws Exception {
		open();
		// A snapshot of all the prefs as a string, compared after both refused entries.
		String before = prefs().getAll().toString();
		// A host name is refused where an IP address is required, and -1 is refused as a count.
		// Each refusal shows its own error message.
		type(R.string.settings_jabber_customdns_key, "dns.example");
		assertEquals(tab.getString(R.string.error_invalid_ip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(R.string.settings_chat_group_interval_key, "-1");
		assertEquals(tab.getString(R.string.error_invalid_count), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(before, prefs().getAll().toString());
	}

	@Test
	public void historyOnStorageIsOffWithoutStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		// With storage removed, the switch is disabled as soon as the tab opens.
		assertFalse(tab.findPreference(tab.getString(R.string.settings_history_usestorage_key)).isEnabled());
	}

	@Test
	public void footerShowsTheVersion() throws Exception {
		open();
		TextView version = (TextView) tab.findViewById(R.id.copyright_version);
		// The footer shows the package's versionName from the package manager.
		assertEquals(tab.getPackageManager().getPackageInfo(tab.getPackageName(), 0).versionName, version.getText().toString());
	}
}
