package ru.ralnerel.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.ralnerel.QipService;
import ru.ralnerel.R;

/**
 * LED colours, sounds and vibration per event. The service rereads sounds and vibration when told;
 * LED colours are read at each notification.
 */
public class NotificationSettingsScreen extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notification_settings);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_win);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called after the new value is stored, so the service reads it.
	 */
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		sendBroadcast(new Intent(QipService.ACTION_SOUND_CONFIGURATION_CHANGED));
	}
}
