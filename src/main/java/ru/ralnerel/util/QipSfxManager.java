/*
 * Plays a notification sound and an optional vibration pattern for five messenger events: incoming
 * message, outgoing message, auth request, auth grant and contact online. Settings are read from
 * shared preferences in the constructor and again on reloadSettings. Each read rebuilds one
 * prepared MediaPlayer per event and maps each event to a vibration pattern index. Each public
 * play method passes its event index to playSoundByIndex, which wakes the screen, vibrates if
 * enabled and starts the matching player. The event order 0 to 4 must stay the same in the players
 * list, in vibrationPatterns and in the play methods.
 */
package ru.ralnerel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.R;

@SuppressWarnings("rawtypes")
public class QipSfxManager {
	/**
	 * Stored preference value meaning the event should use its built-in raw resource instead of a
	 * chosen URI.
	 */
	public static final String USE_DEFAULT_SOUND = "use_default_sound";
	private static final String FILE_INCOMING = "incoming";
	private static final String FILE_OUTGOING = "outgoing";
	private static final String FILE_AUTH_RECEIVED = "auth_requested";
	private static final String FILE_AUTH_GRANTED = "auth_granted";
	private static final String FILE_ONLINE = "online";
	
	private Context myContext = null;
	private List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Vibration patterns; each value in vibrationPatterns is an index into this list, and index 0
	 * is the empty pattern.
	 */
	private List<long[]> patterns = new ArrayList<long[]>();
	private PowerManager powerManager = null;
	
	private boolean useVibration = true;
	private boolean useSounds = true;
	
	// Vibration pattern index per event: incoming, outgoing, auth request, auth grant, online
	private int[] vibrationPatterns = {2, 0, 2, 2, 0};
	private Uri incoming = null;
	private Uri outgoing = null;
	private Uri auth_received = null;
	private Uri auth_granted = null;
	private Uri online = null;

	public QipSfxManager(Context context) {
		myContext = context;
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		readPlayersConfiguration();
	}
	
	/**
	 * Builds a one-shot player on the notification stream and prepares it synchronously. Any
	 * failure, such as an unreadable URI or bad media, yields null, so the players list can hold
	 * null entries while the other positions keep their event order.
	 */
	private MediaPlayer createMediaPlayer(Uri path) {
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		mp.setLooping(false);
		mp.setScreenOnWhilePlaying(true);
		try {
			mp.setDataSource(myContext, path);
			mp.prepare();
		} catch (Exception e) {
			mp = null;
		}
		return mp;
	}
	
	private String getInternalUri(String res) {
		return "android.resource://ru.ralnerel/raw/" + res;
	}
	
	/**
	 * Each sound URI falls back to the raw resource both when its key is absent and when it holds
	 * USE_DEFAULT_SOUND. Vibration choices are stored as strings and must parse as decimal
	 * integers, or parseInt throws NumberFormatException out of this method. The players are
	 * rebuilt last, after every URI field has been set.
	 */
	private void readPlayersConfiguration() {
		SharedPreferences prefs = myContext.getSharedPreferences("ru.ralnerel_preferences", Context.MODE_PRIVATE);
		useSounds = prefs.getBoolean(myContext.getString(R.string.settings_sounds_enable_key), true);
		useVibration = prefs.getBoolean(myContext.getString(R.string.settings_general_vibrate_key), true);
		String incomingStr = prefs.getString(myContext.getString(R.string.settings_sounds_incoming_key), getInternalUri(FILE_INCOMING));
		if (QipSfxManager.USE_DEFAULT_SOUND.equals(incomingStr)) incomingStr = getInternalUri(FILE_INCOMING);
		incoming = Uri.parse(incomingStr);
		String outgoingStr = prefs.getString(myContext.getString(R.string.settings_sounds_outgoing_key), getInternalUri(FILE_OUTGOING));
		if (QipSfxManager.USE_DEFAULT_SOUND.equals(outgoingStr)) outgoingStr = getInternalUri(FILE_OUTGOING);
		outgoing = Uri.parse(outgoingStr);
		String auth_receivedStr = prefs.getString(myContext.getString(R.string.settings_sounds_auth_received_key), getInternalUri(FILE_AUTH_RECEIVED));
		if (QipSfxManager.USE_DEFAULT_SOUND.equals(auth_receivedStr)) auth_receivedStr = getInternalUri(FILE_AUTH_RECEIVED);
		auth_received = Uri.parse(auth_receivedStr);
		String auth_grantedStr = prefs.getString(myContext.getString(R.string.settings_sounds_auth_granted_key), getInternalUri(FILE_AUTH_GRANTED));
		if (QipSfxManager.USE_DEFAULT_SOUND.equals(auth_grantedStr)) auth_grantedStr = getInternalUri(FILE_AUTH_GRANTED);
		auth_granted = Uri.parse(auth_grantedStr);
		String onlineStr = prefs.getString(myContext.getString(R.string.settings_sounds_online_key), getInternalUri(FILE_ONLINE));
		if (QipSfxManager.USE_DEFAULT_SOUND.equals(onlineStr)) onlineStr = getInternalUri(FILE_ONLINE);
		online = Uri.parse(onlineStr);
		
		// Values alternate off and on durations in milliseconds, starting with a delay. Pattern 2,
		// the incoming default, waits 0, buzzes 100, pauses 100, buzzes 400, pauses 100 and buzzes
		// 100.
		patterns.clear();
		patterns.add(new long[]{});
		patterns.add(new long[]{0, 200});
		patterns.add(new long[]{0, 100, 100, 400, 100, 100});
		patterns.add(new long[]{0, 1000});
		vibrationPatterns[0] = Integer.parseInt(prefs.getString(myContext.getString(R.string.settings_vibration_incoming_key), "2"));
		vibrationPatterns[1] = Integer.parseInt(prefs.getString(myContext.getString(R.string.settings_vibration_outgoing_key), "0"));
		vibrationPatterns[2] = Integer.parseInt(prefs.getString(myContext.getString(R.string.settings_vibration_auth_received_key), "2"));
		vibrationPatterns[3] = Integer.parseInt(prefs.getString(myContext.getString(R.string.settings_vibration_auth_granted_key), "2"));
		vibrationPatterns[4] = Integer.parseInt(prefs.getString(myContext.getString(R.string.settings_vibration_online_key), "0"));
		initPlayers();
	}
	
	/**
	 * Releases the previous players first, so a reload does not keep old MediaPlayer instances
	 * holding resources, then creates new ones in event order 0 to 4.
	 */
	private void initPlayers() {
		for (MediaPlayer player : players) {
			if (player != null) {
				player.release();
			}
		}
		players.clear();
		
		players.add(createMediaPlayer(incoming));
		players.add(createMediaPlayer(outgoing));
		players.add(createMediaPlayer(auth_received));
		players.add(createMediaPlayer(auth_granted));
		players.add(createMediaPlayer(online));
	}
	
	public void turnScreenOn() {
		// Reports user activity to the power manager, which resets the screen timeout and can turn
		// the screen on.
		powerManager.userActivity(SystemClock.uptimeMillis(), false);
	}
	
	public void vibrate(int index) {
		Vibrator vibrator = (Vibrator)myContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Repeat index -1 plays the pattern once; index must be one of the four pattern positions.
		vibrator.vibrate(patterns.get(index), -1);
	}
	
	public void playIncoming() { playSoundByIndex(0); }
	public void playOutgoing() { playSoundByIndex(1); }
	public void playAuthRequest() { playSoundByIndex(2); }
	public void playAuthGrant() { playSoundByIndex(3); }
	public void playOnline() { playSoundByIndex(4); }
	
	/**
	 * Lasts only until the next readPlayersConfiguration, which reloads the flag from preferences.
	 */
	public void setVibration(boolean on) {
		useVibration = on;	
	}

	public void reloadSettings() {
		readPlayersConfiguration();
	}
	
	/**
	 * Zero in vibrationPatterns means no vibration, so the empty pattern is never sent. A null
	 * player makes start throw, and the empty catch swallows that and any MediaPlayer state error,
	 * so a failure only silences this call. Because turnScreenOn and vibrate run first, they still
	 * happen when the sound fails.
	 */
	private void playSoundByIndex(int index) {
		MediaPlayer player = players.get(index);
		try {
			turnScreenOn();
			if (useVibration && vibrationPatterns[index] != 0) {
				vibrate(vibrationPatterns[index]);
			}
			if (useSounds) {
				player.start();
			}
		} catch (Exception e) { }
	}
}
