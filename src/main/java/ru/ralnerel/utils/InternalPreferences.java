/*
 * Wraps one private SharedPreferences file named "system_preferences" that holds three values:
 * whether the smiley pack is ready, the last global status, and a stats string. Each accessor
 * reopens the file through openPreferences. Each setter writes with commit, which blocks until the
 * write finishes, and its result is ignored.
 */
package ru.ralnerel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.dorvonia.im.model.Status;

public class InternalPreferences {
   private Context myContext = null;
   private static final String KEY_SMILEYS_READY       = "smileys_ready";
   private static final String KEY_LAST_GLOBAL_STATUS  = "last_global_status";
   private static final String KEY_LAST_STATS       = "last_stats";
   
   public InternalPreferences(Context context) {
      myContext = context;
      if (context == null) {
         throw new IllegalArgumentException("Context cannot be null");
      }
   }
   
   public boolean isSmileyPackReady() {
      
      return this.openPreferences().getBoolean(KEY_SMILEYS_READY, false);
   }
   
   public void setSmileyPackReady(boolean isReady) {
      this.openPreferences().edit().putBoolean(KEY_SMILEYS_READY, isReady).commit();
   }
   
   public Status getLastGlobalStatus() {
      // The status is stored as its enum ordinal, so reordering the Status constants changes what
      // saved values mean. A saved ordinal beyond the current constants makes the array lookup
      // throw. An unset key yields OFFLINE.
      int ordStatus = this.openPreferences().getInt(KEY_LAST_GLOBAL_STATUS, Status.OFFLINE.ordinal());
      return Status.values()[ordStatus];
   }
   
   public void setLastGlobalStatus(Status status) {
      this.openPreferences().edit().putInt(KEY_LAST_GLOBAL_STATUS, status.ordinal()).commit();
   }
  	 public String getStats() {
       return this.openPreferences().getString(KEY_LAST_STATS, "");
    }
    
    /**
     * Сохраняет строку статистики
     * @param statsString
     */
    public void setStats(String statsString) {
      this.openPreferences().edit().putString(KEY_LAST_STATS, statsString).commit();
    }   
   
   private SharedPreferences openPreferences() {
      return myContext.getSharedPreferences("system_preferences",Context.MODE_PRIVATE);
   }
}
