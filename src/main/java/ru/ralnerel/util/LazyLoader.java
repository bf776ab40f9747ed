/*
 * Loads smiley data off the calling thread: load starts one daemon thread, and further calls do
 * nothing while that thread is still set.
 */
package ru.ralnerel.util;

import android.util.Log;

/**
 * This class performs lazy data loading in separate thread.
 */
public class LazyLoader {
    private static Thread thread = null;

    public static void load() {
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("LazyLoader", "Lazy-load started");
                    SmileyManager smgr = null;
                    // Polls SmileyManager.getCurrent every 50 ms until one exists, loads its data
                    // once, then clears thread so a later load can start again.
                    while (null == smgr) {
                        smgr = SmileyManager.getCurrent();
                        if (null != smgr) {
                            smgr.loadSmileysData();
                            break;
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    Log.d("LazyLoader", "Lazy-load stopped");
                    thread = null;
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
