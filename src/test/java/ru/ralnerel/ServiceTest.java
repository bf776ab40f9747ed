/*
 * Tests QipService on its own, without the activities unless a test launches the app: its
 * notifications, its reaction to notification settings and network changes, cleanup on destroy,
 * sound reloading, the user agent, the watchdog and the update check. Shared helpers poll with
 * waitFor while idling the main looper, bring accounts online the way the accounts tab does, and
 * fake connectivity broadcasts. IcqServer and UpdateServer are local stubs started and stopped
 * inside the tests that need them. Each test builds its own service, and notifications are read
 * from the application's NotificationManager shadow.
 */
package ru.ralnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.settings.NotificationSettingsScreen;
import ru.ralnerel.util.StatsGenerator;
import ru.ralnerel.util.watch.SingleAccountWatchdog;
import stubs.IcqServer;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class ServiceTest {
	// Both fields are taken once per test instance and shared by the helpers and assertions.
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	// Polls up to 200 times, 50 ms apart, idling the main looper so posted work runs; the final
	// assertTrue reports failure if the condition still does not hold after about ten seconds.
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call() && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** An account the user set online, as the accounts tab does. */
	private static Account<?, ?, ?> online(QipService service, String network, String login) throws Exception {
		AccountConfig config = new AccountConfig();
		config.setProtocol(service.getIm().getProtocol(network));
		config.setLogin(login);
		// The password "p" is the one the stub ICQ accounts in the auth test are given.
		config.setPassword("p");
		final Account<?, ?, ?> account = service.getIm().addAccount(config);
		// The chosen status is recorded as well as the current one; the watchdog test shows that
		// an account with only this choice is brought online.
		account.setLastDirectlyChoosedStatus(Status.ONLINE);
		account.setStatus(Status.ONLINE);
		// Returns only once the account reports state 3, so callers may send at once.
		waitFor(() -> account.getAccountState() == 3);
		return account;
	}

	private Notification waitForNotification(final int id) throws Exception {
		// Waits until a notification with this id is posted, then returns it.
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	private void network(boolean available) {
		// Detailed and coarse states are set to match, for a Wi-Fi network, and the info is sent
		// as the extra of the connectivity broadcast.
		NetworkInfo info = ShadowNetworkInfo.newInstance(available ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, available,
				available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		// Idling runs the receivers on the main looper before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void foregroundNotificationOpensTheMainWindow() throws Exception {
		// The service is only created, not started, so the foreground notification must come from
		// onCreate.
		QipService service = Robolectric.buildService(QipService.class).create().get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The foreground id is the resource id of the service description string.
		assertEquals(R.string.service_desc, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(app.getString(R.string.service_desc), shadowOf(n).getContentText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void unreadNotificationShowsTheLastMessageThenTheCount() throws Exception {
		QipService service = Robolectric.buildService(QipService.class).create().get();
		online(service, "echo", "me").sendMessage("echoUid", "hi");
		Notification n = waitForNotification(R.string.misc_qip_receiver);
		// The title is the contact's name and the text the message itself.
		assertEquals("echo 0: hi", shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		// A second account sends; the same notification id is reused, and once its iconLevel
		// reaches 2 the text must switch to the count format filled with 2.
		online(service, "echo", "you").sendMessage("echoUid", "hello");
		waitFor(() -> shadowOf(nm).getNotification(R.string.misc_qip_receiver).iconLevel == 2);
		assertEquals(String.format(app.getString(R.string.misc_multiple_messages), 2),
				shadowOf(shadowOf(nm).getNotification(R.string.misc_qip_receiver)).getContentText().toString());
	}

	@Test
	public void authRequestNotificationOpensItsChat() throws Exception {
		// The stub ICQ server is started before the service, and the finally block stops it.
		IcqServer icq = IcqServer.start();
		QipService service = Robolectric.buildService(QipService.class).create().get();
		try {
			icq.addAccount("1001", "p", "Ann");
			icq.addAccount("1002", "p", "Bob");
			// The received-auth LED preference is set to "4" before any event; the assertion below
			// expects that to give a blue LED.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_led_auth_received_key), "4").commit();
			// 1002 goes online first, so it is present to receive the request that 1001 sends.
			online(service, "icq", "1002");
			online(service, "icq", "1001").sendAuthRequest("1002");
			// Other notifications may be posted as well, so the auth one is picked out by its
			// icon.
			waitFor(() -> shadowOf(nm).getAllNotifications().size() > 1);
			Notification auth = null;
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (n.icon == R.drawable.ic_stat_notify_auth_rcvd)
					auth = n;
			assertEquals(Color.BLUE, auth.ledARGB);
			Intent chat = shadowOf(auth.contentIntent).getSavedIntent();
			assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
			// The contact id in the intent maps back to uid 1001, the sender of the request.
			assertEquals("1001", service.getContactById(chat.getLongExtra(ChatActivity.PARAM_CONTACT_ID, -1)).getUid());
		} finally {
			// Every account is taken offline, chosen status first and then current status, before
			// the stub server stops.
			service.getIm().setLastDirectlyChoosedStatus(Status.OFFLINE);
			service.getIm().setStatus(Status.OFFLINE);
			icq.stop();
		}
	}

	@Test
	public void notificationSettingsAreReadAtTheNextEvent() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer created from here on, so the test can check
		// which sounds start.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Uri incoming = Uri.parse("android.resource://ru.ralnerel/raw/incoming");
		// A Robolectric shadow player can only be prepared for data sources that have registered
		// media info, so the incoming sound is registered first.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, incoming), new ShadowMediaPlayer.MediaInfo());
		QipService service = Robolectric.buildService(QipService.class).create().get();
		// The account goes online before the settings change, so the values must be read when a
		// message arrives, not when the service starts.
		Account<?, ?, ?> echo = online(service, "echo", "me");

		NotificationSettingsScreen screen = Robolectric.buildActivity(NotificationSettingsScreen.class).setup().get();
		((ListPreference) screen.findPreference(app.getString(R.string.settings_led_incoming_key))).setValue("1");
		((ListPreference) screen.findPreference(app.getString(R.string.settings_vibration_incoming_key))).setValue("3");
		// Idling lets the screen's change notice reach the service before the message is sent.
		shadowOf(Looper.getMainLooper()).idle();
		echo.sendMessage("echoUid", "hi");
		// With the incoming LED set to "1", a red LED is expected.
		assertEquals(Color.RED, waitForNotification(R.string.misc_qip_receiver).ledARGB);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// the vibration and then the sound come after the notification, on the account's thread
		waitFor(() -> players.stream().anyMatch(p -> DataSource.toDataSource(app, incoming).equals(p.getDataSource())
				&& p.getState() == ShadowMediaPlayer.State.STARTED));
		// In an Android vibration pattern index 0 is the initial delay and index 1 the first on
		// time, which must be 1000 ms with vibration set to "3".
		assertEquals(1000, shadowOf(vibrator).getPattern()[1]);
		int played = 0;
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(app, incoming).equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED)
				played++;
		// Exactly one started player for the incoming sound means the message played it once.
		assertEquals(1, played);

		((CheckBoxPreference) screen.findPreference(app.getString(R.string.settings_sounds_enable_key))).setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the list leaves only players created after sounds were turned off.
		players.clear();
		echo.sendMessage("echoUid", "again");
		// There is no event to wait for when nothing should play, so the test sleeps a second and
		// then checks that no player started.
		Thread.sleep(1000);
		for (ShadowMediaPlayer p : players)
			assertFalse(p.getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void accountsGoOfflineWithTheNetworkAndComeBackWithIt() throws Exception {
		QipService service = Robolectric.buildService(QipService.class).create().get();
		final Account<?, ?, ?> echo = online(service, "echo", "me");
		network(false);
		// Half a second is allowed for the disconnect before the state must read 0.
		Thread.sleep(500);
		assertEquals(0, echo.getAccountState());
		network(true);
		waitFor(() -> echo.getAccountState() == 3);
		// The private wifiLock field is read by reflection and must be held once the network is
		// back.
		assertTrue(((WifiManager.WifiLock) ReflectionHelpers.getField(service, "wifiLock")).isHeld());
	}

	@Test
	public void stoppedServiceLeavesNoReceiverAndNoWifiLock() throws Exception {
		ServiceController<QipService> controller = Robolectric.buildService(QipService.class).create();
		online(controller.get(), "echo", "me");
		network(true);
		WifiManager.WifiLock lock = ReflectionHelpers.getField(controller.get(), "wifiLock");
		assertTrue(lock.isHeld());
		// Destroying the service must release the Wi-Fi lock and unregister its sound settings
		// receiver.
		controller.destroy();
		assertFalse(lock.isHeld());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(QipService.ACTION_SOUND_CONFIGURATION_CHANGED)));
	}

	@Test
	public void changedSoundSettingsReleaseTheOldPlayers() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Registering all five sounds lets the service prepare a player for each one.
		for (String sound : new String[] { "incoming", "outgoing", "auth_requested", "auth_granted", "online" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://ru.ralnerel/raw/" + sound)),
					new ShadowMediaPlayer.MediaInfo());
		Robolectric.buildService(QipService.class).create();
		// Creating the service must make exactly one player per sound.
		assertEquals(5, players.size());
		app.sendBroadcast(new Intent(QipService.ACTION_SOUND_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast makes five new players, and the five old ones must be in END, the state a
		// shadow player reaches once released.
		assertEquals(10, players.size());
		for (ShadowMediaPlayer p : players.subList(0, 5))
			assertEquals(ShadowMediaPlayer.State.END, p.getState());
	}

	@Test
	public void userAgentCarriesTheWholeMd5OfTheUid() throws Exception {
		QipService service = Robolectric.buildService(QipService.class).create().get();
		// The user agent's ID field is checked only after the "me" account is online.
		online(service, "echo", "me");
		// md5("me") has a byte 06, whose leading zero counts
		assertTrue(StatsGenerator.getUserAgent(service.getIm()).contains("ID:ab86a1e1ef70dff97959067b723c5c24;"));
	}

	@Test
	public void watchdogReconnectsAnAccountMeantToBeOnline() throws Exception {
		QipService service = Robolectric.buildService(QipService.class).create().get();
		AccountConfig config = new AccountConfig();
		config.setProtocol(service.getIm().getProtocol("echo"));
		// No password is set and the account is never set online directly.
		config.setLogin("me");
		final Account<?, ?, ?> echo = service.getIm().addAccount(config);
		echo.setLastDirectlyChoosedStatus(Status.ONLINE);
		// Only the watchdog acts on the chosen status, so reaching state 3 shows it reconnected
		// the account.
		new SingleAccountWatchdog(echo).startWatch();
		waitFor(() -> echo.getAccountState() == 3);
	}

	@Test
	public void updateCheckOnceADayRaisesTheUpdateNotification() throws Exception {
		File version = File.createTempFile("android", ".txt");
		// The stub update server serves this temporary file, holding "1001", as its version.
		Files.write(version.toPath(), "1001\n".getBytes());
		UpdateServer server = new UpdateServer(version);
		server.start();
		try {
			// The app is launched in full here, and the update check is expected once an account
			// goes online.
			MainActivity main = Start.launch();
			QipService service = ((QipTabActivity) main.getCurrentActivity()).getService();
			online(service, "echo", "me");
			Notification update = waitForNotification(R.string.misc_updates);
			// The update notification opens the market page of the app's package.
			assertEquals("market://details?id=ru.ralnerel", shadowOf(update.contentIntent).getSavedIntent().getDataString());
			// within the day a second account online asks no more
			nm.cancelAll();
			online(service, "echo", "you");
			// With no event to wait for, a one-second sleep must pass without the update
			// notification coming back.
			Thread.sleep(1000);
			assertNull(shadowOf(nm).getNotification(R.string.misc_updates));
		} finally {
			// The stub server stops even when an assertion fails.
			server.stop();
		}
	}
}
