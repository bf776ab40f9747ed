/*
 * Stores account configs and per-contact chat drafts in a SQLite database, which getDb opens on
 * the first call of any public method, so the constructor only keeps the context. Each config
 * loaded or saved here is tied to its row id in an identity map, and update and delete find the
 * row through that map; they ignore a config that did not pass through this object. All public
 * methods are synchronized on this object, so the map and the lazily created helper are only used
 * under that lock.
 */
package ru.ralnerel.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.services.AccountManager;

/**
 * Account configs and chat drafts in SQLite. The database opens on first use: the service
 * creates this object before its context is attached.
 */
public class QipDao {
	private static final String DB_NAME = "qip.db";

	private final Context context;
	/**
	 * Null until the first getDb call creates it.
	 */
	private SQLiteOpenHelper helper;
	/**
	 * Row id of each config loaded or saved here; an edit changes the login, so the row is found
	 * by the config object.
	 */
	private final Map<AccountConfig, Long> ids = new IdentityHashMap<AccountConfig, Long>();

	public QipDao(Context context) {
		this.context = context;
	}

	private synchronized SQLiteDatabase getDb() {
		if (helper == null) {
			// Schema version 1 with an empty onUpgrade, so onCreate runs only when the database
			// file does not exist yet.
			helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, network TEXT NOT NULL, "
							+ "login TEXT NOT NULL, password TEXT, extra_token TEXT)");
					// Keyed by network, login and contact uid, so the INSERT OR REPLACE in
					// saveDraft keeps at most one draft per contact of an account.
					db.execSQL("CREATE TABLE drafts (network TEXT NOT NULL, login TEXT NOT NULL, uid TEXT NOT NULL, "
							+ "body TEXT, PRIMARY KEY (network, login, uid))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	/**
	 * Configs whose network is not registered in im are skipped.
	 */
	public synchronized List<AccountConfig> loadAccountConfigs(AccountManager im) {
		List<AccountConfig> configs = new ArrayList<AccountConfig>();
		// Sorted by the AUTOINCREMENT id, so configs come back in the order they were first saved.
		Cursor c = getDb().query("accounts", new String[] { "_id", "network", "login", "password", "extra_token" },
				null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				Protocol protocol = im.getProtocol(c.getString(1));
				// A skipped row stays in the table, but no id is recorded for it, so update and
				// delete cannot reach it through this object.
				if (protocol == null)
					continue;
				AccountConfig config = new AccountConfig();
				config.setProtocol(protocol);
				config.setLogin(c.getString(2));
				config.setPassword(c.getString(3));
				config.setExtraToken(c.getString(4));
				// Keyed by identity: update and delete later need this same object, even after its
				// login has changed.
				ids.put(config, c.getLong(0));
				configs.add(config);
			}
		} finally {
			c.close();
		}
		return configs;
	}

	public synchronized void save(AccountConfig config) {
		// insert returns the new row id, or -1 when the insert fails, and that value is stored as
		// it is.
		ids.put(config, getDb().insert("accounts", null, toValues(config)));
	}

	public synchronized void update(AccountConfig config) {
		Long id = ids.get(config);
		// A config with no recorded id is silently not written.
		if (id != null)
			getDb().update("accounts", toValues(config), "_id = ?", new String[] { id.toString() });
	}

	public synchronized void delete(AccountConfig config) {
		// The mapping is removed first, so deleting the same config a second time does nothing.
		Long id = ids.remove(config);
		if (id != null)
			getDb().delete("accounts", "_id = ?", new String[] { id.toString() });
	}

	public synchronized void saveDraft(AbstractContact<?> c, String text) {
		if (c == null)
			return;
		AccountConfig config = c.getAccount().getConfig();
		// Overwrites any earlier draft for this contact; a null text is stored as NULL, which
		// getDraft returns as null.
		getDb().execSQL("INSERT OR REPLACE INTO drafts (network, login, uid, body) VALUES (?, ?, ?, ?)",
				new Object[] { config.getProtocol().getNetworkId(), config.getLogin(), c.getUid(), text });
	}

	/**
	 * Null when there is no contact or no draft for it.
	 */
	public synchronized String getDraft(AbstractContact<?> c) {
		if (c == null)
			return null;
		AccountConfig config = c.getAccount().getConfig();
		Cursor cur = getDb().rawQuery("SELECT body FROM drafts WHERE network = ? AND login = ? AND uid = ?",
				new String[] { config.getProtocol().getNetworkId(), config.getLogin(), c.getUid() });
		try {
			// The primary key allows at most one matching row.
			return cur.moveToFirst() ? cur.getString(0) : null;
		} finally {
			cur.close();
		}
	}

	/**
	 * Used by both save and update, so both write all four columns.
	 */
	private static ContentValues toValues(AccountConfig config) {
		ContentValues v = new ContentValues();
		v.put("network", config.getProtocol().getNetworkId());
		v.put("login", config.getLogin());
		v.put("password", config.getPassword());
		v.put("extra_token", config.getExtraToken());
		return v;
	}
}
