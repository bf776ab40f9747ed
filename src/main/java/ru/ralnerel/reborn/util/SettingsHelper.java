/*
 * Holds the user's settings in memory, loaded from the default shared preferences, plus static
 * helpers that keep per-account data in a separate private "statuses" preferences file. The
 * constructor sets built-in defaults and then calls the loader. The loader reads each key with the
 * current field value as the fallback, so a missing key keeps the value already held. Notification
 * settings are five pipe-separated strings parsed into parallel arrays indexed by the N_
 * constants. The main account password is stored XOR-mixed with the device model bytes and
 * Base64-encoded, and is kept in plain form in memory.
 */
package ru.ralnerel.reborn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import biz.source_code.base64Coder.Base64Coder;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.data.Status;

public class SettingsHelper {
	/**
	 * Name of the preferences file used only by the static per-account helpers, kept apart from
	 * the default preferences that the instance settings come from.
	 */
	private static final String STATUS_PREFS_FILE = "statuses";
	/**
	 * Key prefixes in that file; each is followed by the StringUtils.md5 result of the account
	 * identity or name, so status, token and phonebook entries for one account use different keys.
	 */
	private static final String STATUS_PREFIX = "status_";
	private static final String TOKEN_PREFIX = "token_";
	private static final String ASK_PHONEBOOK_PREFIX = "asked_pb_";
	/**
	 * Resource ids of the five notification preference keys. The position in this array is the
	 * index used by N_INCOMING through N_ONLINE and by the three per-kind arrays, so its order
	 * must match notificationDefaults and those constants.
	 */
	private static final int [] notificationKeys = {
		R.string.rb_prefs_incoming_notification_key,
		R.string.rb_prefs_outgoing_notification_key,
		R.string.rb_prefs_auth_received_notification_key,
		R.string.rb_prefs_auth_granted_notification_key,
		R.string.rb_prefs_online_notification_key
	};
	/**
	 * Fallbacks in the mode|ringtone|vibration format read by loadNotificationSettings; "1||400"
	 * means mode 1, no ringtone Uri and a vibration value of 400.
	 */
	private static final String [] notificationDefaults =
	{
		"1||400",
		"1||0",
		"1||400",
		"1||200",
		"1||0"
	};
	private static final int N_INCOMING = 0;
	private static final int N_OUTGOING = 1;
	private static final int N_AUTH_RECEIVED = 2;
	private static final int N_AUTH_GRANTED = 3;
	private static final int N_ONLINE = 4;
	
	private boolean useSounds;
	private boolean useVibration;
	private boolean useLED;
	private boolean useSmileys;
	private boolean animateSmileys;
	private boolean keepScreenOn;
	private boolean keepScreenOnInChatOnly;
	private boolean flatList;
	private boolean hideOffline;
	private boolean hideEmptyGroups;
	private boolean useAvatars;
	private boolean fastScroll;
	private boolean lockWifi;
	private boolean showAddButton;
	private boolean showQuitButton;
	private boolean saveStatuses;
	private boolean autoLogin;
	private boolean sendPhonebook;
	private boolean sendOnEnter;
	/**
	 * Kept in minutes; getJoinInterval converts it to milliseconds.
	 */
	private int joinInterval;
	private int messagesLimit;
	/**
	 * Read from a string preference, not an int one, and parsed in the loader.
	 */
	private int antispamMode;
	
	/**
	 * One entry per notification kind: 0 gives no sound, 1 gives the default sound, and 2 or more
	 * uses the matching Uri in ringtones.
	 */
	private int[] ringtoneModes;	
	private Uri[] ringtones;
	private long[] vibrations;
	
	private int uiMode;
	private String mainAccountLogin;
	private transient String mainAccountPassword;
	
	public SettingsHelper(Context context) {
		int i;
		useSmileys = true;
		animateSmileys = true;
		useSounds = true;
		useVibration = true;
		useLED = true;
		keepScreenOn = false;
		keepScreenOnInChatOnly = false;
		flatList = false;
		hideOffline = true;
		hideEmptyGroups = true;
		useAvatars = true;
		fastScroll = false;
		lockWifi = false;
		showAddButton = true;
		showQuitButton = false;
		saveStatuses = true;
		autoLogin = true;
		sendPhonebook = true;
		sendOnEnter = true;
		
		joinInterval = 10;
		messagesLimit = 50;
		antispamMode = 0;
		
		// All three arrays are sized from notificationKeys so that every N_ index is valid in
		// each.
		ringtoneModes = new int[notificationKeys.length];
		ringtones = new Uri[notificationKeys.length];
		vibrations = new long[notificationKeys.length];
		
		// Each kind starts at mode 1. Ringtones stay null and vibrations 0 until parsing, and the
		// loader always parses either a stored string or a default.
		for(i = 0; i < ringtoneModes.length; i++) {
			ringtoneModes[i] = 1;
		}
		
		uiMode = 0;
		mainAccountLogin = "";
		mainAccountPassword = "";
		
		// Must come after the assignments above, because the loader uses them as fallbacks for
		// missing keys.
		loadAllSettings(context);
	}
	
	/**
	 * Keys missing now keep the values in memory rather than going back to the built-in defaults.
	 * The exceptions are antispamMode and the notification settings, which fall back to fixed
	 * defaults.
	 */
	public void reload(Context context) {
		loadAllSettings(context);
	}
	
	private void loadAllSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		useSmileys = prefs.getBoolean(context.getString(R.string.rb_prefs_use_smileys_key), useSmileys);
		animateSmileys = prefs.getBoolean(context.getString(R.string.rb_prefs_animate_smileys_key), animateSmileys);
		useSounds = prefs.getBoolean(context.getString(R.string.rb_prefs_use_sound_key), useSounds);
		useVibration = prefs.getBoolean(context.getString(R.string.rb_prefs_use_vibration_key), useVibration);
		useLED = prefs.getBoolean(context.getString(R.string.rb_prefs_use_led_key), useLED);
		keepScreenOn = prefs.getBoolean(context.getString(R.string.rb_prefs_lock_screen_key), keepScreenOn);
		keepScreenOnInChatOnly = prefs.getBoolean(context.getString(R.string.rb_prefs_lock_only_chat_key), keepScreenOnInChatOnly);
		showAddButton = prefs.getBoolean(context.getString(R.string.rb_prefs_add_account_button_key), showAddButton);
		showQuitButton = prefs.getBoolean(context.getString(R.string.rb_prefs_quit_qip_button_key), showQuitButton);
		saveStatuses = prefs.getBoolean(context.getString(R.string.rb_prefs_save_statuses_key), saveStatuses);
		flatList = prefs.getBoolean(context.getString(R.string.rb_prefs_disable_groups_key), flatList);
		hideOffline = prefs.getBoolean(context.getString(R.string.rb_prefs_hide_offline_key), hideOffline);
		hideEmptyGroups = prefs.getBoolean(context.getString(R.string.rb_prefs_hide_empty_groups_key), hideEmptyGroups);
		fastScroll = prefs.getBoolean(context.getString(R.string.rb_prefs_fast_scroll_key), fastScroll);
		useAvatars = prefs.getBoolean(context.getString(R.string.rb_prefs_use_avatars_key), useAvatars);
		sendOnEnter = prefs.getBoolean(context.getString(R.string.rb_prefs_send_on_enter_key), sendOnEnter);
		
		joinInterval = prefs.getInt(context.getString(R.string.rb_prefs_join_interval_key), joinInterval);
		messagesLimit = prefs.getInt(context.getString(R.string.rb_prefs_chat_messages_key), messagesLimit);
		lockWifi = prefs.getBoolean(context.getString(R.string.rb_prefs_lock_wifi_key), lockWifi);
		autoLogin = prefs.getBoolean(context.getString(R.string.rb_prefs_save_password_key), autoLogin);
		uiMode = prefs.getInt(context.getString(R.string.rb_prefs_ui_mode_key), uiMode);
		mainAccountLogin = prefs.getString(context.getString(R.string.rb_prefs_main_login_key), mainAccountLogin);
		mainAccountPassword = prefs.getString(context.getString(R.string.rb_prefs_main_password_key), mainAccountPassword);
		// A missing key gives "0". A stored value that is not a number makes Integer.valueOf throw
		// NumberFormatException out of the loader.
		antispamMode = Integer.valueOf(prefs.getString(context.getString(R.string.rb_prefs_antispam_mode_key), "0"));
		sendPhonebook = prefs.getBoolean(context.getString(R.string.rb_prefs_send_phonebook_key), sendPhonebook);
		
		// Decrypt password
		if (mainAccountPassword.length() > 0) {
			// Only a non-empty stored value is decoded; an empty one is left as it is.
			mainAccountPassword = decryptPassword(mainAccountPassword);
		}
		
		for(int i = 0; i < notificationKeys.length; i++) {
			// Each kind falls back to its default string from notificationDefaults, not to the
			// value already in memory.
			loadNotificationSettings(i, prefs.getString(context.getString(notificationKeys[i]), notificationDefaults[i]));
		}
	}
	
	public boolean isFlatList() {
		return flatList;
	}

	public boolean isFastScroll() {
		return fastScroll;
	}

	public boolean isHideOffline() {
		return hideOffline;
	}

	public boolean isHideEmptyGroups() {
		return hideEmptyGroups;
	}

	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}
	
	public boolean isKeepScreenOnInChatOnly() {
		return keepScreenOnInChatOnly;
	}

	public boolean isSendOnEnter() {
		return sendOnEnter;
	}
	
	public boolean isUseSounds() {
		return useSounds;
	}
	
	public boolean isUseVibration() {
		return useVibration;
	}
	
	public boolean isUseSmileys() {
		return useSmileys;
	}
	
	public boolean isAnimateSmileys() {
		return animateSmileys;
	}
	
	public long getJoinInterval() {
		// Converts minutes to milliseconds; the default of 10 gives 10*60*1000 = 600000.
		return joinInterval*60*1000;
	}
	
	public boolean isMuteIncoming() {
		return isMute(N_INCOMING);
	}
	
	public boolean isMuteOutgoing() {
		return isMute(N_OUTGOING);
	}
	
	public boolean isMuteAuthRequest() {
		return isMute(N_AUTH_RECEIVED);
	}
	
	public boolean isMuteAuthResponse() {
		return isMute(N_AUTH_GRANTED);
	}
	
	public boolean isMuteOnline() {
		return isMute(N_ONLINE);
	}
	
	/**
	 * Muted when sounds are off globally or that kind's mode is 0; with useSounds true and mode 1,
	 * the kind is not muted.
	 */
	private boolean isMute(int type) {
		return !useSounds || ringtoneModes[type] == 0;
	}
	
	public boolean isLockWifi() {
		return lockWifi;
	}
	
	public boolean isShowAddButton() {
		return showAddButton;
	}
	
	public boolean isShowQuitButton() {
		return showQuitButton;
	}
	
	/**
	 * Returns null for modes 0 and 1. Mode 2 or higher returns the stored Uri, which is still null
	 * if no Uri part was ever parsed.
	 */
	private Uri getRingtone(int type) {
		return (ringtoneModes[type] < 2) ? null : ringtones[type];
	}

	/**
	 * Returns 0 when vibration is off globally; otherwise it returns the parsed length for that
	 * kind.
	 */
	private long getVibration(int type) {
		return (!useVibration) ? 0 : vibrations[type];
	}
	
	public int getIncomingRingtoneMode() {
		return ringtoneModes[N_INCOMING];
	}
	
	public Uri getIncomingRingtone() {
		return getRingtone(N_INCOMING);
	}
	
	public long getIncomingVibrationLength() {
		return getVibration(N_INCOMING);
	}
	
	public Integer getOutgoingRingtoneMode() {
		return ringtoneModes[N_OUTGOING];
	}
	
	public Uri getOutgoingRingtone() {
		return getRingtone(N_OUTGOING);
	}
	
	public long getOutgoingVibrationLength() {
		return getVibration(N_OUTGOING);
	}

	public int getAuthReceivedRingtoneMode() {
		return ringtoneModes[N_AUTH_RECEIVED];
	}
	
	public Uri getAuthReceivedRingtone() {
		return getRingtone(N_AUTH_RECEIVED);
	}
	
	public long getAuthReceivedVibrationLength() {
		return getVibration(N_AUTH_RECEIVED);
	}
	
	public int getAuthGrantedRingtoneMode() {
		return ringtoneModes[N_AUTH_GRANTED];
	}
	
	public Uri getAuthGrantedRingtone() {
		return getRingtone(N_AUTH_GRANTED);
	}
	
	public long getAuthGrantedVibrationLength() {
		return getVibration(N_AUTH_GRANTED);
	}
	
	public Integer getOnlineRingtoneMode() {
		return ringtoneModes[N_ONLINE];
	}
	
	public Uri getOnlineRingtone() {
		return getRingtone(N_ONLINE);
	}
	
	public long getOnlineVibrationLength() {
		return getVibration(N_ONLINE);
	}
	
	public String getMainAccountLogin() {
		return mainAccountLogin;
	}
	
	/**
	 * Updates memory and writes the key at once with commit(), so no reload is needed to see the
	 * new value.
	 */
	public void setMainAccountLogin(String mainAccountLogin, Context saveContext) {
		this.mainAccountLogin = mainAccountLogin;
		// Save to SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(saveContext);
		prefs.edit().putString(saveContext.getString(R.string.rb_prefs_main_login_key), mainAccountLogin).commit();
	}
	
	public String getMainAccountPassword() {
		return mainAccountPassword;
	}
	
	/**
	 * Memory keeps the plain text while preferences get the encoded form, which loadAllSettings
	 * decodes on the next load.
	 */
	public void setMainAccountPassword(String mainAccountPassword, Context saveContext) {
		this.mainAccountPassword = mainAccountPassword;
		// Save to SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(saveContext);
		prefs.edit().putString(saveContext.getString(R.string.rb_prefs_main_password_key), 
				encryptPassword(mainAccountPassword)).commit();
	}
	
	/**
	 * For example, "1||400" splits into "1", "" and "400", giving mode 1, the ringtone left as it
	 * was, and vibration 400. Fields are assigned one at a time, so a failing string keeps
	 * whatever was set before the failure. "0" splits into one part, so mode 0 is stored and then
	 * parts[1] throws, leaving ringtone and vibration unchanged.
	 */
	private void loadNotificationSettings(int index, String prefValue) {
		/* There are three parts of such string separated by |: first
		 * part is a number. Zero means don't play sound, one means
		 * play default sound. Two means play the sound, given in the
		 * second string part in form that Uri.parse() requires.
		 * Last is a vibration duration. */
		String[] parts = prefValue.split("\\|");
		try {
			ringtoneModes[index] = Integer.parseInt(parts[0]);
			// An empty middle part leaves any earlier Uri in place rather than clearing it.
			if(parts[1].length() > 0)
				ringtones[index] = Uri.parse(parts[1]);
			vibrations[index] = Long.parseLong(parts[2]);
		} catch (Exception e) {
			// Leave defaults unchanged
			return;
		}
	}
	
	/**
	 * Takes the password's bytes in the platform default charset and XORs byte i with model byte i
	 * mod the model length, cycling through the model bytes. The result is then Base64-encoded, so
	 * reading the value back gives the same text only on a device reporting the same Build.MODEL.
	 */
	private String encryptPassword(String password) {
		String secret = Build.MODEL;
		byte[] encrypted = password.getBytes();
		byte[] xors = secret.getBytes();
				
		for(int i = 0, j = 0; i < encrypted.length; i++) {
			encrypted[i] = (byte) (encrypted[i] ^ xors[j]);
			j++;
			if (j >= xors.length)
				j = 0;
		}
		
		String finalPass = new String(Base64Coder.encode(encrypted));
		
		return finalPass;
	}
	
	/**
	 * Reverses encryptPassword: it Base64-decodes, then applies the same cycling XOR, since XOR
	 * with the same byte twice restores the original. The default charset must match the one used
	 * when saving.
	 */
	private String decryptPassword(String encryptedPass) {
		byte[] decrypted = Base64Coder.decode(encryptedPass.toCharArray());
		String secret = Build.MODEL;
		byte[] xors = secret.getBytes();
		
		for(int i = 0, j = 0; i < decrypted.length; i++) {
			decrypted[i] = (byte) (decrypted[i] ^ xors[j]);
			j++;
			if (j >= xors.length)
				j = 0;
		}
		
		String purePass = new String(decrypted);
		
		return purePass;
	}

	public int getUiMode() {
		return uiMode;
	}

	public int getMessagesLimit() {
		return messagesLimit;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}
	
	public boolean isSaveStatuses() {
		return saveStatuses;
	}

	public int getAntispamMode() {
		return antispamMode;
	}

	public boolean isUseLED() {
		return useLED;
	}

	public boolean isUseAvatars() {
		return useAvatars;
	}

	public boolean isSendPhonebook() {
		return sendPhonebook;
	}

	/**
	 * Return last known status for an account.
	 * 
	 * @param accountHandle -- account handle of which status to load.
	 * @return stored status or OFFLINE if it can not be determined.
	 */
	public static Status.UserStatus getLastAccountStatus(int accountHandle) {
		// An unknown handle gives OFFLINE without reading preferences.
		AccountInfo info = QipRebornApplication.getContacts().getAccountInfo(accountHandle, false);
		Status.UserStatus status;
		if (info == null)
			status = Status.UserStatus.OFFLINE;
		else {
			// The key depends on the account's uin and type name, not on its handle.
			String key = STATUS_PREFIX + StringUtils.md5(String.valueOf(info.getUin()) + info.getType().name());
			SharedPreferences prefs = openStatusPreferences();
			// A missing key gives ordinal 0, the first UserStatus constant.
			int stat = prefs.getInt(key, 0);
			DebugHelper.d("SettingsHelper", "Loading status for key " + key + ", result is " +
					Integer.toString(stat));
			try {
				// An ordinal outside the enum's range throws here and falls back to OFFLINE. Saved
				// values are ordinals, so reordering UserStatus changes what stored data means.
				status = Status.UserStatus.values()[stat];
			} catch(Throwable e) {
				// Just in case of unexpected element index
				status = Status.UserStatus.OFFLINE;
			}
		}
		return status;
	}
	
	/**
	 * Store last known status for an account.
	 * 
	 * @param accountHandle -- account handle of which status to store.
	 * @param status -- status to store to Shared Preferences.
	 */
	public static void saveLastAccountStatus(int accountHandle, Status.UserStatus status) {
		AccountInfo info = QipRebornApplication.getContacts().getAccountInfo(accountHandle, false);
		// Nothing is written for an unknown handle.
		if (info != null) {
			String key = STATUS_PREFIX + StringUtils.md5(String.valueOf(info.getUin()) + info.getType().name());
			SharedPreferences prefs = openStatusPreferences();
			DebugHelper.d("SettingsHelper", "Savings status: " + status.name() + " for key " + key);
			prefs.edit().putInt(key, status.ordinal()).commit();
		}
	}
	
	public static void setLastTokenResponse(int accountHandle, String response) {
		AccountInfo info = QipRebornApplication.getContacts().getAccountInfo(accountHandle, false);
		if(info != null) {
			String key = TOKEN_PREFIX + StringUtils.md5(String.valueOf(info.getUin()) + info.getType().name());
			SharedPreferences prefs = openStatusPreferences();
			// Stored Base64-encoded. getLastTokenResponse decodes it and returns null when the
			// account is unknown or nothing is stored.
			String value = Base64Coder.encodeString(response);
			prefs.edit().putString(key, value).commit();
		}
	}
	
	public static String getLastTokenResponse(int accountHandle) {
		AccountInfo info = QipRebornApplication.getContacts().getAccountInfo(accountHandle, false);
		String s = null;
		if(info != null) {
			String key = TOKEN_PREFIX + StringUtils.md5(String.valueOf(info.getUin()) + info.getType().name());
			String value = openStatusPreferences().getString(key, "");
			if (!StringUtils.isEmpty(value))
				s = Base64Coder.decodeString(value);
		}
		return s;
	}
	
	/**
	 * Returns true until phonebookAsked has recorded this account name, because a missing key
	 * reads as false and is inverted.
	 */
	public static boolean isAskForPhonebook(String accountName) {
		if (StringUtils.isEmpty(accountName))
			throw new IllegalArgumentException("No account name");
		SharedPreferences prefs = openStatusPreferences();
		String key = ASK_PHONEBOOK_PREFIX + StringUtils.md5(accountName);
		boolean ask = prefs.getBoolean(key, false);
		return !ask;
	}
	
	public static void phonebookAsked(String accountName) {
		if (StringUtils.isEmpty(accountName))
			throw new IllegalArgumentException("No account name");
		SharedPreferences prefs = openStatusPreferences();
		String key = ASK_PHONEBOOK_PREFIX + StringUtils.md5(accountName);
		prefs.edit().putBoolean(key, true).commit();
	}
	
	/**
	 * Uses the application instance, so the static helpers need no Context argument.
	 */
	private static SharedPreferences openStatusPreferences() {
		return QipRebornApplication.getInstance().
				getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
	}
}
