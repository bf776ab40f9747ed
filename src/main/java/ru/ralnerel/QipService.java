/*
 * Runs as a long-lived Android service that owns the instant-messaging core and ties it to the
 * device. onCreate registers each network type with its account class, allowed statuses and ID
 * pattern, loads the saved account configs, and subscribes the service as message, contact and
 * session listener. Messages then flow into history, sounds and status-bar notifications, and a
 * per-contact numeric id map links notifications and chat intents back to contacts. The service
 * also serves the core as logger, string table and preference store, while network callbacks and a
 * settings receiver reconnect accounts and take or drop a Wi-Fi lock; onDestroy undoes this setup.
 */
package ru.ralnerel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralnerel.accounts.QipDao;
import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.chats.QipHistory;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.impl.AccountBase;
import ru.ralnerel.im.impl.InstantMessenger;
import ru.ralnerel.im.impl.echo.EchoAccount;
import ru.ralnerel.im.impl.icq.IcqAccount;
import ru.ralnerel.im.impl.jabber.JabberAccount;
import ru.ralnerel.im.impl.mra.MraAccount;
import ru.ralnerel.im.impl.twitter.TwitterAccount;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.im.services.AccountManager;
import ru.ralnerel.im.services.ContactListener;
import ru.ralnerel.im.services.MessageListener;
import ru.ralnerel.im.services.SessionListener;
import ru.ralnerel.util.QipSfxManager;
import ru.ralnerel.util.SimpleIdGenerator;
import ru.ralnerel.util.StatsGenerator;
import ru.ralnerel.util.watch.NetworkWatcher;

/**
 * One object fills every role the core needs: it is passed three times to the InstantMessenger
 * constructor and registered as its listener, so core callbacks all land on this service.
 */
public class QipService extends Service implements MessageListener, AccountLogger,
		PropertyProvider, StringProvider, ContactListener, SessionListener {
	private static final String LOG_TAG = "QIP";

	/**
	 * Broadcast by settings screens after the sound configuration changes; confReceiver reloads
	 * the sound manager when it arrives.
	 */
	public static final String ACTION_SOUND_CONFIGURATION_CHANGED = "ru.ralnerel.QipService.ACTION_SOUND_CONFIGURATION_CHANGED";
	/**
	 * Broadcast after the Wi-Fi lock setting changes; confReceiver then takes or drops the lock to
	 * match the new value.
	 */
	public static final String ACTION_WIFI_LOCK_CONFIGURATION_CHANGED = "ru.ralnerel.QipService.ACTION_WIFI_LOCK_CONFIGURATION_CHANGED";
	/**
	 * Core-side key, so reads go through toAppKey and resolve to the Android settings key mapped
	 * in onCreate.
	 */
	public static final String PREF_LOCK_WIFI = "acquire_wifi";

	/**
	 * Core string keys to localized text, filled in onCreate; getString(String) returns null for
	 * any key not put here.
	 */
	private final Map<String, String> strings = new HashMap<String, String>();
	/**
	 * Core preference keys to Android preference keys; toAppKey falls back to the key itself when
	 * there is no entry.
	 */
	private final Map<String, String> prefs = new HashMap<String, String>();
	/**
	 * Gives each contact a numeric id on its first onContactAdded; the id becomes the per-contact
	 * notification id and the chat intent extra, and no shown code removes entries.
	 */
	private final Map<AbstractContact<?>, Long> contactIdMap = new HashMap<AbstractContact<?>, Long>();
	private final SimpleIdGenerator contactIdGenerator = new SimpleIdGenerator();

	private NotificationManager notificationManager;
	private QipSfxManager sounds;
	private QipHistory history;
	/**
	 * Chat on screen, set through setActiveChat; messages from its contact are stored as read and
	 * raise no notification.
	 */
	private ChatActivity activeChat;

	private final AccountManager im = new InstantMessenger(this, this, this);
	private final QipDao dao = new QipDao(this);

	private SharedPreferences preferences;

	/**
	 * Non-null exactly while this service holds a Wi-Fi lock; every acquire path checks for null
	 * first so the lock is never taken twice.
	 */
	private WifiManager.WifiLock wifiLock = null;

	private NetworkWatcher networkWatcher;

	/**
	 * Partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps running for
	 * the whole service lifetime.
	 */
	private PowerManager.WakeLock wl;
	
	/**
	 * Resource ids reused as notification ids; they only need to differ from each other and from
	 * the contact ids used for per-contact icons.
	 */
	private static final int SERVICE_NOTIFICATION_ID = R.string.service_desc;
	private static final int MESSAGE_NOTIFICATION_ID = R.string.misc_qip_receiver;

	/**
	 * Parameter types looked up by reflection so startForeground(int, Notification) is used only
	 * when the running platform has it.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
		boolean.class};

	/**
	 * Null when the reflective lookup failed; the compat methods then fall back to setForeground.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays are allocated once in onCreate and refilled on each reflective call.
	 */
	private Object[] mStartForegroundArgs;
	private Object[] mStopForegroundArgs;

	/**
	 * Latest unread non-auth message per sender; a newer message from the same contact replaces
	 * the older one, so the size counts contacts, not messages.
	 */
	private Map<AbstractContact<?>, AbstractMessage<?>> unreadMessages = new HashMap<AbstractContact<?>, AbstractMessage<?>>();

	/**
	 * On a new network every account is reconnected; a Wi-Fi lock is added only for a Wi-Fi
	 * network, when none is held and the setting (default true) allows it.
	 */
	private NetworkWatcher.OnNetworkAvailableListener onConnected = new NetworkWatcher.OnNetworkAvailableListener() {

		public void onAvailable(NetworkInfo info) {
			((InstantMessenger)getIm()).reconnectAll();

			boolean isLockWifi = getBooleanPref(PREF_LOCK_WIFI, true);
			if (info.getType() == ConnectivityManager.TYPE_WIFI &&
				wifiLock == null &&
				isLockWifi) {
					WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
					wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "WiFiLock");
					wifiLock.acquire();
			}
		}

	};

	/**
	 * On network loss accounts are disconnected and any held Wi-Fi lock is released and cleared so
	 * a later connection can take a fresh one.
	 */
	private NetworkWatcher.OnNetworkLostListener onDisconnected = new NetworkWatcher.OnNetworkLostListener() {
		
		public void onLost(NetworkInfo info) {

			((InstantMessenger)getIm()).disconnectAtNetworkLost();
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
		}
	};
	
	/**
	 * Registered at the end of onCreate for both configuration actions and unregistered in
	 * onDestroy.
	 */
	private ExternalChangesReceiver confReceiver = new ExternalChangesReceiver();

	public static final String NETWORK_QIP = "qip";
	public static final String NETWORK_JABBER = "jabber";
	public static final String NETWORK_GTALK = "gtalk";
	public static final String NETWORK_MRA = "mail.ru";
	public static final String NETWORK_ICQ = "icq";
	public static final String NETWORK_TWITTER = "twitter";
	public static final String NETWORK_FACEBOOK = "facebook";
	public static final String NETWORK_VK = "vkontakte";
	public static final String NETWORK_LJ = "livejournal";
	public static final String NETWORK_YANDEX = "yandex";

	/**
	 * Computed once when the class loads by scanning system properties; stays null when no DNS
	 * server can be read.
	 */
	private static final String SYSTEM_DNS_SERVER = fetchDnsFromSystem();

	private class ExternalChangesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("Action", "Received action " + action);
			// The two actions are checked independently, though each broadcast carries one action.
			if (action.equals(ACTION_SOUND_CONFIGURATION_CHANGED)) {
				QipService.this.sounds.reloadSettings();
			}
			if (action.equals(ACTION_WIFI_LOCK_CONFIGURATION_CHANGED)) {
				boolean isLockWifi = getBooleanPref(PREF_LOCK_WIFI, true);
				// Setting turned off with a lock held: release it. Setting turned on with none
				// held: take one only if Wi-Fi is connected now, else the next onAvailable
				// callback will.
				if (!isLockWifi && wifiLock != null) {
					wifiLock.release();
					wifiLock = null;
				} else if (isLockWifi && wifiLock == null) {
					// query for Wi-Fi connection
					// if unavailable - do nothing
					// if available - acquire lock
					try {
						WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
						// A negative network id means the Wi-Fi interface is not associated with a
						// network, so no lock is taken; any exception here leaves wifiLock null.
						if (wifi.getConnectionInfo().getNetworkId() >= 0) {
							wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "WiFiLock");
							wifiLock.acquire();
						}
					} catch (Exception e) {

					}
				}
			}

		}

	}

	/**
	 * Binder for in-process clients: binding hands them this service instance directly, with no
	 * cross-process calls.
	 */
	public class LocalBinder extends Binder {
		public QipService getService() {
			return QipService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * im and dao are built with the service before onCreate runs, but preferences and strings are
	 * only filled here, so they must be ready before accounts are added and can query them.
	 */
	public void onCreate() {
		super.onCreate();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QIP-POWER");
		// Acquired before anything else and held until onDestroy calls release.
		wl.acquire();
		
		// getMethod throws NoSuchMethodException when the platform lacks either method; both
		// fields are then nulled together so the compat methods use one API or the other.
		try {
			mStartForeground = this.getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = this.getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStopForeground = mStartForeground = null;
		}

		mStartForegroundArgs = new Object[2];
		mStopForegroundArgs = new Object[1];

		// With false, default values are written only if defaults have not been applied before, so
		// user changes survive restarts.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Fills the table the core reads through StringProvider, mostly status names and error
		// texts.
		strings.put(AccountBase.KEY_STATUS_AWAY, getString(R.string.status_away));
		strings.put(AccountBase.KEY_STATUS_DND, getString(R.string.status_dnd));
		strings.put(AccountBase.KEY_STATUS_F4C, getString(R.string.status_f4c));
		strings.put(AccountBase.KEY_STATUS_INVISIBLE, getString(R.string.status_invisible));
		strings.put(AccountBase.KEY_STATUS_NA, getString(R.string.status_na));
		strings.put(AccountBase.KEY_STATUS_OCCUPIED, getString(R.string.status_occupied));
		strings.put(AccountBase.KEY_STATUS_OFFLINE, getString(R.string.status_offline));
		strings.put(AccountBase.KEY_STATUS_ONLINE, getString(R.string.status_online));
		strings.put("local_user_screenname", getString(R.string.misc_local_user));
		strings.put("no_group", getString(R.string.misc_no_group));
		strings.put("auth_declined", getString(R.string.auth_declined));
		strings.put("auth_granted", getString(R.string.auth_granted));
		strings.put("auth_request", getString(R.string.auth_request));
		strings.put("default_group", getString(R.string.misc_default_group));
		strings.put("twitter_follow_request", getString(R.string.auth_twitter_request));
		strings.put("twitter_follow_reply", getString(R.string.auth_twitter_reply));
		strings.put("error_in_session", getString(R.string.error_in_session));
		strings.put("error_auth_error", getString(R.string.error_auth_error));
		strings.put("error_auth_failed", getString(R.string.error_auth_failed));
		strings.put("error_not_offline", getString(R.string.error_not_offline));
		strings.put("error_not_online", getString(R.string.error_not_online));
		strings.put("error_on_add_contact", getString(R.string.error_on_contact_add));
		strings.put("error_on_update_contact", getString(R.string.error_on_contact_update));
		strings.put("error_on_remove_contact", getString(R.string.error_on_contact_remove));
		strings.put("error_on_add_group", getString(R.string.error_on_group_add));
		strings.put("error_on_update_group", getString(R.string.error_on_group_update));
		strings.put("error_on_remove_group", getString(R.string.error_on_group_remove));
		strings.put("error_on_move", getString(R.string.error_on_move));
		strings.put("error_on_connect", getString(R.string.error_on_connect));
		strings.put("error_on_disconnect", getString(R.string.error_on_disconnect));
		strings.put("error_on_message", getString(R.string.error_on_message));
		strings.put("error_on_reply", getString(R.string.error_on_reply));
		strings.put("error_on_request", getString(R.string.error_on_request));
		strings.put("error_on_status", getString(R.string.error_on_status));
		strings.put("error_unsupported", getString(R.string.error_unsupported));
		strings.put("error_no_statuses", getString(R.string.error_im_no_statuses));
		strings.put("error_account_already_exists", getString(R.string.error_im_account_exists));
		strings.put("error_protocol_not_specified", getString(R.string.error_im_no_protocol));
		strings.put("error_ssi_begin", getString(R.string.error_icq_ssi_begin));
		strings.put("error_ssi_end", getString(R.string.error_icq_ssi_end));
		strings.put("error_rate_limit", getString(R.string.error_icq_rate_limit));
		strings.put("error_icq_srv_error", getString(R.string.error_icq_srv_error));
		strings.put("error_oauth_request_token_failed", getString(R.string.error_oauth_request_token));
		strings.put("error_oauth_access_token_failed", getString(R.string.error_oauth_access_token));
		strings.put("error_tweet_too_long", getString(R.string.error_twitter_text_too_long));
		// Maps core preference keys to the keys defined in the settings resources, read back
		// through toAppKey.
		this.prefs.put("prevent_sleep", getString(R.string.settings_general_prevsleep_key));
		this.prefs.put("contact_sort_col", getString(R.string.settings_general_sortcolumn_key));
		this.prefs.put("acquire_wifi", getString(R.string.settings_general_acquire_wifi_key));
		this.prefs.put("contacts_flat", getString(R.string.settings_contacts_flat_key));
		this.prefs.put("contacts_hide_offline", getString(R.string.settings_contacts_hide_offline_key));
		this.prefs.put("history_msgcount", getString(R.string.settings_history_msgcount_key));
		this.prefs.put("history_usestorage", getString(R.string.settings_history_usestorage_key));
		this.prefs.put("use_smileys", getString(R.string.settings_chat_use_smileys_key));
		this.prefs.put("animate_smileys", getString(R.string.settings_chat_animated_smileys_key));
		this.prefs.put("send_on_enter", getString(R.string.settings_chat_send_on_enter_key));
		this.prefs.put("detach_timeout", getString(R.string.settings_chat_group_interval_key));
		this.prefs.put("jabber_dns_custom", getString(R.string.settings_jabber_customdns_key));
		this.prefs.put("jabber_dns_usesystem", getString(R.string.settings_jabber_usesystemdns_key));
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

		// Each call gives a network id, the account class, the statuses offered, a display name
		// and a regular expression for account IDs. Several networks share JabberAccount with
		// different status lists. Address-shaped IDs use a name@domain pattern with a
		// two-to-four-letter ending, and the ICQ pattern accepts digits only.
		try {
			im.register(
					NETWORK_QIP,
					JabberAccount.class,
					new Status[] { Status.FREE_FOR_CHAT, Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY,
							Status.NOT_AVAILABLE, Status.OFFLINE },
					getString(R.string.network_qip),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(
					NETWORK_JABBER,
					JabberAccount.class,
					new Status[] { Status.FREE_FOR_CHAT, Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY,
							Status.NOT_AVAILABLE, Status.OFFLINE },
					getString(R.string.network_jabber),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(
					NETWORK_GTALK,
					JabberAccount.class,
					new Status[] { Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY, Status.OFFLINE },
					getString(R.string.network_gtalk),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(NETWORK_FACEBOOK, JabberAccount.class, new Status[] { Status.ONLINE,
					Status.AWAY, Status.OFFLINE }, getString(R.string.network_facebook),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(NETWORK_VK, JabberAccount.class, new Status[] { Status.ONLINE,
					Status.OFFLINE }, getString(R.string.network_vkontakte), "");
			im.register(
					NETWORK_TWITTER,
					TwitterAccount.class,
					new Status[] { Status.ONLINE, Status.OFFLINE },
					getString(R.string.network_twitter),
					"[A-Za-z0-9._%+-]+");
			im.register(
					NETWORK_LJ,
					JabberAccount.class,
					new Status[] { Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY, Status.OFFLINE },
					getString(R.string.network_livejournal),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(
					NETWORK_YANDEX,
					JabberAccount.class,
					new Status[] { Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY, Status.OFFLINE },
					getString(R.string.network_yandex),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(
					NETWORK_MRA,
					MraAccount.class,
					new Status[] { Status.ONLINE, Status.DO_NOT_DISTURB, Status.AWAY, Status.INVISIBLE,
							Status.OFFLINE },
					getString(R.string.network_mailru),
					"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
			im.register(
					NETWORK_ICQ,
					IcqAccount.class,
					new Status[] { Status.ONLINE, Status.OCCUPIED, Status.DO_NOT_DISTURB, Status.AWAY,
							Status.NOT_AVAILABLE, Status.INVISIBLE, Status.OFFLINE },
					getString(R.string.network_icq),
					"\\d+");
			im.register("echo", EchoAccount.class, new Status[] { Status.ONLINE, Status.OFFLINE }, getString(R.string.network_echo), "");
		} catch (ImException e) {
			// Failing to register a network is not recoverable, so service creation is aborted by
			// rethrowing unchecked.
			throw new RuntimeException(e);
		}

		// Networks must be registered first so each saved config resolves to its protocol; a
		// config that fails is logged and skipped while the rest still load.
		List<AccountConfig> configs = dao.loadAccountConfigs(im);
		for (AccountConfig cfg : configs) {
			try {
				im.addAccount(cfg);
			} catch (ImException e) {
				Log.e(LOG_TAG, "Unable to process configuration (" + cfg.toString() + ")");
			}
		}

		// History is created before the listeners are attached, so message callbacks always find
		// it set.
		history = new QipHistory(this);
		im.addMessageListener(this);
		im.addContactListener(this);
		im.addSessionListener(this);
		// Ongoing service notification that opens MainActivity when tapped; it is shown through
		// startForegroundCompat below.
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this,
				MainActivity.class), 0);
		Notification notification = createNotification(R.drawable.ic_stat_sys_service,
				getString(R.string.service_name), getString(R.string.service_desc), 0, intent);

		sounds = new QipSfxManager(getApplicationContext());

		networkWatcher = new NetworkWatcher(getApplicationContext());
		networkWatcher.addNetworkAvailableListener(onConnected);
		networkWatcher.addNetworkLostListener(onDisconnected);

		// Runs after the sound manager and network watcher are set, so the service is fully wired
		// before it goes foreground.
		startForegroundCompat(SERVICE_NOTIFICATION_ID, notification);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SOUND_CONFIGURATION_CHANGED);
		filter.addAction(ACTION_WIFI_LOCK_CONFIGURATION_CHANGED);
		registerReceiver(confReceiver, filter);

	}

	/**
	 * Releases what onCreate acquired: listeners, accounts, wake lock, foreground state,
	 * notifications, network watcher, receiver and any Wi-Fi lock.
	 */
	public void onDestroy() {
		super.onDestroy();
		im.removeMessageListener(this);
		im.removeContactListener(this);
		im.unregisterAll();
		wl.release();
		stopForegroundCompat();
		notificationManager.cancelAll();
		networkWatcher.unregister();
		unregisterReceiver(confReceiver);
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}

		Toast.makeText(this, R.string.toast_service_stopped, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Outgoing messages go into the recipient's history with the unread flag false.
	 */
	public void onMessageSent(Account<?, ?, ?> account, AbstractMessage<?> message) {
		AbstractContact<?> recipient = message.getRecipient();
		getHistory().put(recipient, message, false);
		sounds.playOutgoing();
	}

	public void onMessageReceived(Account<?, ?, ?> account, AbstractMessage<?> message) {
		AbstractContact<?> sender = message.getSender();

		// A message for the chat open in front is read as it arrives.
		getHistory().put(sender, message, activeChat == null || !sender.equals(activeChat.getContact()));
		// The contact is flagged unread even when its chat is on screen; markAsRead clears only
		// the notifications.
		sender.setUnread(true);

		// Auth messages get their own per-contact notification whose icon shows request, grant or
		// decline; other messages join the aggregate unread icon.
		if (message instanceof AuthMessage) {
			AuthMessage<?> authMessage = (AuthMessage<?>)message;
			if (AuthMessage.Type.REQUEST.equals(authMessage.getType())) {
				showMessageIcon(account, authMessage, R.drawable.ic_stat_notify_auth_rcvd);
			} else if (authMessage.isGranted()) {
				showMessageIcon(account, authMessage, R.drawable.ic_stat_notify_auth_accept);
			} else {
				showMessageIcon(account, authMessage, R.drawable.ic_stat_notify_auth_decline);
			}
		} else {
			showExclusiveMessageIcon(message);
		}

		// A declined auth answer plays no sound; requests, grants and ordinary messages each have
		// their own sound.
		if (message instanceof AuthMessage) {
			AuthMessage<?> auth = (AuthMessage<?>)message;
			if (auth.getType().equals(AuthMessage.Type.REQUEST)) {
				sounds.playAuthRequest();
			} else if (auth.isGranted()) {
				sounds.playAuthGrant();
			}
		} else
			sounds.playIncoming();
	}

	public void setActiveChat(ChatActivity chat) {
		activeChat = chat;
	}

	/**
	 * The AccountLogger methods forward to android.util.Log with a tag built by getLogTag.
	 */
	public void error(Account<?, ?, ?> account, String message, Throwable throwable) {
		Log.e(getLogTag(account), message, throwable);
	}

	public void error(Account<?, ?, ?> account, String message) {
		Log.e(getLogTag(account), message);
	}

	public void warn(Account<?, ?, ?> account, String message, Throwable throwable) {
		Log.w(getLogTag(account), message, throwable);
	}

	public void warn(Account<?, ?, ?> account, String message) {
		Log.w(getLogTag(account), message);
	}

	public void info(Account<?, ?, ?> account, String message, Throwable throwable) {
		Log.i(getLogTag(account), message, throwable);
	}

	public void info(Account<?, ?, ?> account, String message) {
		Log.i(getLogTag(account), message);
	}

	/**
	 * A null account gives the plain tag; otherwise the protocol name is appended, for example
	 * "QIP - " followed by the name of the account's protocol.
	 */
	private String getLogTag(Account<?, ?, ?> account) {
		if (account == null)
			return LOG_TAG;
		else {
			AccountConfig config = account.getConfig();
			Protocol protocol = config.getProtocol();
			return LOG_TAG + " - " + protocol.getName();
		}
	}

	/**
	 * Maps keys used in instant messaging subsystem against
	 * settings keys used in android storing properties.
	 * Keys without a mapping are returned unchanged.
	 *
	 * @param imKey preference key used to get
	 * @return key used to get actual preference
	 */
	private String toAppKey(String imKey) {
		// For example, "acquire_wifi" resolves to the settings key string stored in onCreate,
		// while an unmapped key such as "jabber_server" is used as given.
		String appKey = prefs.get(imKey);
		if (appKey == null) {
			appKey = imKey;
		}
		return appKey;
	}

	/**
	 * A null value removes the preference rather than storing null; commit writes synchronously.
	 */
	public void setStringPref(String imKey, String value) {
		SharedPreferences.Editor edit = preferences.edit();
		String appKey = toAppKey(imKey);
		if (value != null) {
			edit.putString(appKey, value);
		} else {
			edit.remove(appKey);
		}
		edit.commit();
	}

	/**
	 * The key is mapped first, so the "dns_system" check applies to the resolved key; that key is
	 * answered from the cached system DNS server, not stored preferences.
	 */
	public String getStringPref(String imKey, String defValue) {
		String appKey = toAppKey(imKey);
		String r = null;
		if ("dns_system".equals(appKey)) {
			r = SYSTEM_DNS_SERVER;
		} else {
			r = preferences.getString(appKey, defValue);
		}

		// Covers the null DNS cache as well, so callers get defValue whenever no value is found.
		return r == null ? defValue : r;
	}

	public void setBooleanPref(String imKey, boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		String appKey = toAppKey(imKey);
		edit.putBoolean(appKey, value);
		edit.commit();
	}

	/**
	 * Missing keys yield defValue; the key is mapped the same way as in getStringPref.
	 */
	public boolean getBooleanPref(String imKey, boolean defValue) {
		String appKey = toAppKey(imKey);
		return preferences.getBoolean(appKey, defValue);
	}

	/**
	 * Overloads Context.getString(int); returns null for any key not put into the table in
	 * onCreate.
	 */
	public String getString(String key) {
		return strings.get(key);
	}

	public AccountManager getIm() {
		return im;
	}

	public QipHistory getHistory() {
		return history;
	}

	public QipDao getDao() {
		return dao;
	}

	/**
	 * Builds a notification whose ticker and expanded text are both desc, stamped with the current
	 * time.
	 */
	private Notification createNotification(int drawable, String summary, CharSequence desc,
			int flags, PendingIntent intent) {
		Notification notification = new Notification(drawable, desc, System.currentTimeMillis());
		notification.flags = flags;
		notification.setLatestEventInfo(this, summary, desc, intent);
		return notification;
	}

	/**
	 * LED settings are applied before posting, so they can override the flags passed in.
	 */
	private void showIcon(int id, int drawable, String summary, CharSequence desc, int flags,
			PendingIntent intent) {
		Notification notification = createNotification(drawable, summary, desc, flags, intent);
		updateLed(notification);
		notificationManager.notify(id, notification);
	}

	/**
	 * Skipped when the sender's chat is on screen. The contact id is both the notification id and
	 * part of the intent action; because PendingIntent matching compares actions, each contact
	 * keeps its own pending intent instead of the last one replacing it.
	 */
	private void showMessageIcon(Account<?, ?, ?> account, AbstractMessage<?> message, int drawable) {
		AbstractContact<?> sender = message.getSender();
		if ((activeChat == null || !sender.equals(activeChat.getContact()))) {
			Long senderId = contactIdMap.get(sender);
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra(ChatActivity.PARAM_CONTACT_ID, senderId);
			intent.setAction("view_chat_" + senderId);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			showIcon(senderId.intValue(), drawable, message.getSender().getScreenName(),
					message.getBody(), Notification.FLAG_SHOW_LIGHTS, contentIntent);
		}
	}

	/**
	 * Preferences store an index into ledModes as a string; for example "2" selects yellow and "0"
	 * stores 0 as the colour. Only auth and aggregate message icons are handled, and any other
	 * icon returns with the notification unchanged.
	 */
	private void updateLed(Notification notification) {
		int[] ledModes = new int[] {
			0, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE
		};
		// The master LED switch defaults to on; when off, the notification keeps whatever flags it
		// was created with.
		if (preferences.getBoolean(getString(R.string.settings_general_led_key), true)) {
			int ledMode;
			Log.d("LED", "LEDs permitted; icon is " +  Integer.toHexString(notification.icon));
			switch (notification.icon) {
			case R.drawable.ic_stat_notify_auth_accept:
			case R.drawable.ic_stat_notify_auth_decline:
				ledMode = Integer.parseInt(preferences.getString(getString(R.string.settings_led_auth_granted_key), "0"));
				break;
			case R.drawable.ic_stat_notify_auth_rcvd:
				ledMode = Integer.parseInt(preferences.getString(getString(R.string.settings_led_auth_received_key), "0"));
				break;
			case R.drawable.message_icons:
				ledMode = Integer.parseInt(preferences.getString(getString(R.string.settings_led_incoming_key), "0"));
				break;
			default :
				return;
			}

			Log.d("LED", "Passing " + Integer.toString(ledMode) + " as notification mode");
			notification.ledARGB = ledModes[ledMode];
			// One second on, half a second off for whichever colour was chosen.
			notification.ledOnMS = 1000;
			notification.ledOffMS = 500;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
	}

	/**
	 * Unlike showMessageIcon, this keeps only one notification for all senders and records the
	 * message so updateIcon can count it.
	 */
	private void showExclusiveMessageIcon(AbstractMessage<?> message) {
		AbstractContact<?> sender = message.getSender();
		if ((activeChat == null || !sender.equals(activeChat.getContact()))) {
			unreadMessages.put(sender, message);
			updateIcon();
		}
	}

	/**
	 * Clears a contact's unread state in both places it can appear: the aggregate icon, which is
	 * refreshed, and its per-contact auth notification.
	 */
	public void markAsRead(AbstractContact<?> sender) {
		if (unreadMessages.containsKey(sender)) {
			unreadMessages.remove(sender);
		}
		updateIcon();
		Long senderId = contactIdMap.get(sender);
		// The per-contact notification is cancelled by the id onContactAdded gave the sender. A
		// chat with no contact (null) has no id and no such notification.
		if (senderId != null) {
			notificationManager.cancel(senderId.intValue());
		}
	}

	/**
	 * With three senders the text is the formatted multiple-messages string with 3 and the generic
	 * title; with exactly one sender it shows that message's body and screen name. iconLevel is
	 * set to the sender count, tapping broadcasts ACTION_MESSAGE_ICON_SELECTED, and zero senders
	 * cancels the notification.
	 */
	public void updateIcon() {
		int level = unreadMessages.size();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (level > 0) {
			Notification notification = new Notification();
			String message = String.format(getString(R.string.misc_multiple_messages), unreadMessages
					.size());
			String title = getString(R.string.misc_multiple_messages_title);
			if (level == 1 && unreadMessages.values().size() > 0) {
				for (AbstractMessage<?> amsg : unreadMessages.values()) {
					message = amsg.getBody();
					title = amsg.getSender().getScreenName();
					break;
				}
			}
			Intent intent = new Intent();
			intent.setAction(QipEventsReceiver.ACTION_MESSAGE_ICON_SELECTED);
			notification
					.setLatestEventInfo(getApplicationContext(), title, message, PendingIntent
							.getBroadcast(getApplicationContext(), 0, intent, 0));

			notification.iconLevel = level;
			notification.icon = R.drawable.message_icons;
			updateLed(notification);
			nm.notify(MESSAGE_NOTIFICATION_ID, notification);
		} else {
			nm.cancel(MESSAGE_NOTIFICATION_ID);
		}
	}

	/**
	 * Opens the chat of one unread sender; HashMap order decides which one, so the choice between
	 * several is unspecified. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
	 * service context.
	 */
	public void showNextUnreadChat() {
		if (unreadMessages.size() == 0)
			return;
		for (AbstractMessage<?> msg : unreadMessages.values()) {
			Long senderId = contactIdMap.get(msg.getSender());
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra(ChatActivity.PARAM_CONTACT_ID, senderId);
			intent.setAction("view_chat_" + senderId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
	}

	private static String fetchDnsFromSystem() {
		String server = null;
		String re1 = "^\\d+(\\.\\d+){3}$";
		String re2 = "^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$";
		try {
			java.util.ArrayList<String> serverIps = new java.util.ArrayList<String>();
			Process p = Runtime.getRuntime().exec("getprop");
			java.io.InputStream in = p.getInputStream();
			java.io.InputStreamReader isr = new java.io.InputStreamReader(in);
			java.io.BufferedReader br = new java.io.BufferedReader(isr);
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				java.util.StringTokenizer t = new java.util.StringTokenizer(line, ":");
				// only properties whose name contains .dns (e.g. [net.dns1])
				// hold dns servers
				if (t.nextToken().indexOf(".dns") > -1) {
					String v = t.nextToken();
					v = v.replaceAll("[ \\[\\]]", "");
					if ((v.matches(re1) || v.matches(re2)) && !serverIps.contains(v)) {
						serverIps.add(v);
					}
				}
			}
			// With no accepted value, get(0) throws; the catch below logs it and the result stays
			// null.
			server = serverIps.get(0);
		} catch (Exception e) {
			// if exception occurs we can't get system dns servers -
			// the result stays null
			Log.e(LOG_TAG, "Error fetching system DNS server");
		}
		return server;
	}

	/**
	 * Uses startForeground through reflection when it was found; otherwise it posts the
	 * notification itself and calls setForeground(true). A failed reflective call is only logged.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				Log.d("QipService",
						"Trying to invoke new foreground methods...");
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (Exception e) {
				warn(null, "Unable to invoke startForeground", e);
			}
		} else {
			// Fall back on the old API.
			notificationManager.notify(id, notification);
			Log.d("QipService", "Falling back to old foreground api");
			setForeground(true);
		}
	}

	/**
	 * Passing TRUE asks stopForeground to remove the service notification as well.
	 */
	void stopForegroundCompat() {
		Log.d("QipService", "Stopping foreground");
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (Exception e) {
				warn(null, "Unable to invoke stopForeground", e);
			}
		} else {
			setForeground(false);
		}
	}

	/**
	 * Only the first sighting of a contact gets an id; repeated adds keep the existing id, so
	 * notifications and intents for that contact stay stable.
	 */
	@Override
	public void onContactAdded(Account<?, ?, ?> account, AbstractContact<?> contact) {
		if (!contactIdMap.containsKey(contact)) {
			contactIdMap.put(contact, contactIdGenerator.getNextId());
		}
	}

	@Override
	public void onContactUpdated(Account<?, ?, ?> account, AbstractContact<?> contact) {
		// do nothing
	}

	@Override
	public void onContactRemoved(Account<?, ?, ?> account, AbstractContact<?> contact) {
		// do nothing
	}

	@Override
	public void onGroupAdded(Account<?, ?, ?> account, AbstractGroup group) {
		// do nothing
	}

	@Override
	public void onGroupUpdated(Account<?, ?, ?> account, AbstractGroup group) {
		// do nothing
	}

	@Override
	public void onGroupRemoved(Account<?, ?, ?> account, AbstractGroup group) {
		// do nothing
	}

	/**
	 * Linear scan of the id map; the Long value is unboxed for comparison, and null is returned
	 * when no contact has that id.
	 */
	public AbstractContact<?> getContactById(long id) {
		for (Map.Entry<AbstractContact<?>, Long> e : contactIdMap.entrySet()) {
			if (e.getValue() == id) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Null for a contact never passed to onContactAdded.
	 */
	public Long getContactId(AbstractContact<?> contact) {
		return contactIdMap.get(contact);
	}

	/**
	 * Asks the open chat to unload; activeChat itself stays set until setActiveChat replaces it.
	 */
	public void killActiveChat() {
		if (activeChat != null) {
			activeChat.unload();
		}
	}

	@Override
	public void onSessionStateChanged(Account<?, ?, ?> account) {
		// state 3: the account has come online
		if (account.getAccountState() == 3) {
			// Going online plays a sound, saves the account's config through the dao and uploads
			// usage statistics.
			sounds.playOnline();
			dao.update(account.getConfig());
			StatsGenerator.uploadUsageData(this);
		}
	}
}
