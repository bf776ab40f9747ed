package ru.ralnerel.util;

import android.content.Context;
import android.content.SharedPreferences;

import ru.ralnerel.im.model.Status;

/**
 * Storage for internal preferences.
 */
public class InternalPreferences
{
    private static final String KEY_SMILEYS_READY = "smileys_ready";
    private static final String KEY_LAST_USAGE_UPLOAD = "last_usage_upload";
    private static final String KEY_LAST_GLOBAL_STATUS = "last_global_status";
    private static final String KEY_LAST_STATS = "last_stats";

    private Context myContext = null;

    /**
     * Null is rejected at construction, so openPreferences never sees a null context.
     */
    public InternalPreferences(Context context)
    {
	myContext = context;
	if (context == null)
	{
	    throw new IllegalArgumentException("Context cannot be null");
	}
    }

    /**
     * Checks if local smiley pack is ready to use.
     */
    public boolean isSmileyPackReady()
    {
	return openPreferences().getBoolean(KEY_SMILEYS_READY, false);
    }

    /**
     * Marks local smiley pack as ready to use
     */
    public void setSmileyPackReady(boolean isReady)
    {
	openPreferences().edit().putBoolean(KEY_SMILEYS_READY, isReady).commit();
    }

    /**
     * Timestamp of last usage upload
     */
    public long getLastUsageUpload()
    {
	// Returns 0 when no upload has been recorded.
	return openPreferences().getLong(KEY_LAST_USAGE_UPLOAD, 0);
    }

    /**
     * Updates usage upload timestamp
     * 
     * @param usage
     */
    public void setLastUsageUpload(long usage)
    {
	openPreferences().edit().putLong(KEY_LAST_USAGE_UPLOAD, usage).commit();
    }

    /**
     * Returns the remembered global status
     */
    public Status getLastGlobalStatus()
    {
	int ordStatus = openPreferences().getInt(KEY_LAST_GLOBAL_STATUS,
		Status.OFFLINE.ordinal());
	// The status is stored by ordinal. Reordering or removing Status constants changes what stored
	// values mean. A stored ordinal past the end of values() throws
	// ArrayIndexOutOfBoundsException.
	return Status.values()[ordStatus];
    }

    /**
     * Method to remember global status
     */
    public void setLastGlobalStatus(Status status)
    {
	openPreferences().edit()
		.putInt(KEY_LAST_GLOBAL_STATUS, status.ordinal()).commit();
    }

    /**
     * Returns latest remembered stats
     */
    public String getStats()
    {
	return openPreferences().getString(KEY_LAST_STATS, "");
    }

    /**
     * Method to remember latest stats
     * @param statsString
     */
    public void setStats(String statsString)
    {
	openPreferences().edit().putString(KEY_LAST_STATS, statsString).commit();
    }

    /**
     * Currently does nothing.
     * 
     * @param accountId
     * @param status
     */
    public void setLastStatusForAccount(String accountId, Status status)
    {
    }

    /**
     * The account argument is ignored and OFFLINE is always returned. The matching setter stores
     * nothing.
     */
    public Status getLastStatusForAccount(String accountId)
    {
	return Status.OFFLINE;
    }

    private SharedPreferences openPreferences()
    {
	// Uses a separate private file, apart from the default preferences used by the settings
	// screen.
	return myContext.getSharedPreferences("system_preferences",
		Context.MODE_PRIVATE);
    }
}
