/*
 * Keeps the preferences in step with the native QIP core and removes leftover sound files.
 * syncSettingsWithQipCore reads the core's antispam question and answer, and if either is empty it
 * sends resource defaults for both to the core. It always sends the default confirmation text,
 * then saves the pair in the default shared preferences. cleanupOldFiles deletes .wav files from a
 * fixed folder on mounted external storage.
 */
package ru.ralnerel.reborn.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Locale;

import ru.ralnerel.R;
import ru.ralnerel.qiplib.NativeCoreInfo;
import ru.ralnerel.qiplib.QLCore;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;

/**
 * Helpers for syncing settings with the QIP core and cleaning up
 * files left by older builds.
 * 
 */
public class SettingsImporter {

	/**
	 * Keys are lowercase service names, and HashMap lookups match them exactly, so "ICQ" would not
	 * find the ICQ entry.
	 */
	private static HashMap<String, AccountInfo.AccountTypes> typesMap;
	static {
		typesMap = new HashMap<String, AccountInfo.AccountTypes>();
		typesMap.put("facebook", AccountInfo.AccountTypes.FACEBOOK);
		typesMap.put("gtalk", AccountInfo.AccountTypes.GOOGLE);
		typesMap.put("icq", AccountInfo.AccountTypes.ICQ);
		typesMap.put("jabber", AccountInfo.AccountTypes.JABBER);
		typesMap.put("livejournal", AccountInfo.AccountTypes.LIVEJOURNAL);
		typesMap.put("mail.ru", AccountInfo.AccountTypes.MRA);
		typesMap.put("qip", AccountInfo.AccountTypes.QIP);
		typesMap.put("twitter", AccountInfo.AccountTypes.TWITTER);
		typesMap.put("vkontakte", AccountInfo.AccountTypes.VKONTAKTE);
		typesMap.put("yandex", AccountInfo.AccountTypes.YANDEX);
	}
	
	public static void syncSettingsWithQipCore() {
		Context c = QipRebornApplication.getInstance();
		QLCore core = QipRebornApplication.getQipCore();
		DebugHelper.d("Settings", "Retrieving settings from core...");
		NativeCoreInfo coreInfo = new NativeCoreInfo();
		// Loads the core's values into coreInfo before the getters below read them.
		coreInfo.retrieve();
		
		String antispamQuestion = coreInfo.getAntispamQuestion();
		String antispamAnswer = coreInfo.getAntispamAnswer();
		// If either value is empty, both are replaced, so the question and answer always stay a
		// matching pair.
		if(TextUtils.isEmpty(antispamQuestion) || TextUtils.isEmpty(antispamAnswer)) {
			// Generate default antispam questions
			antispamQuestion = c.getString(R.string.rb_antispam_default_question);
			antispamAnswer = c.getString(R.string.rb_antispam_default_answer);
			
			core.setAntispamQuestion(antispamQuestion);
			core.setAntispamAnswer(antispamAnswer);
		}
		core.setAntispamConfirm(c.getString(R.string.rb_antispam_default_confirm));
		
		// Save antispam fields to Preferences
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(c.getString(R.string.rb_prefs_antispam_question_key), antispamQuestion)
				.putString(c.getString(R.string.rb_prefs_antispam_answer_key), antispamAnswer)
				.commit();
	}
	
	public static void importVersion5Database(SQLiteDatabase db) {
	}
	
	public static void importOldSettings() {
	}
	
	/**
	 * Remove leftover WAV files from the sound cache directory on
	 * external storage.
	 */
	public static void cleanupOldFiles() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			if (root != null) {
				File cacheRoot = new File(root.getAbsolutePath(), "Android/data/ru.ralnerel/files/scache");
				FileFilter wavFilter = new FileFilter() {
					@SuppressLint("DefaultLocale")
					public boolean accept(File pathname) {
						// Lowercasing with Locale.US makes the match case-insensitive whatever the
						// device locale, so "A.WAV" is removed as well.
						return (pathname.isFile() && pathname.getName().toLowerCase(Locale.US).endsWith(".wav"));
					}
				};
				File[] files = cacheRoot.listFiles(wavFilter);
				// listFiles returns null when the folder is missing or can't be read, and in that
				// case there is nothing to delete.
				if (files == null || files.length == 0)
					return;
				// The result of delete is not checked, so a file that can't be removed simply
				// stays.
				for(File file : files)
					file.delete();
			}
		}
	}
}
