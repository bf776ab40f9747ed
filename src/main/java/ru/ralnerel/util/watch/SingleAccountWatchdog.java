/*
 * Calls reconnect on one account from a background thread every 30 seconds until its state reports
 * online, the watch is stopped, or the sleep is interrupted. startWatch and stopWatch swap the
 * thread field, and run compares that field with its own thread before each reconnect. When run
 * ends it clears active, so each instance watches only once: a later startWatch starts a thread
 * that exits at once.
 */
package ru.ralnerel.util.watch;

import android.util.Log;

import ru.ralnerel.im.services.Account;

public class SingleAccountWatchdog implements Runnable {

    protected static final long SLEEP_TIME = 1000 * 30; // 30 seconds

    private Account<?, ?, ?> watch = null;
    private boolean active = false;
    Thread thread = null;

    public SingleAccountWatchdog(Account<?, ?, ?> watchMe) {
        Log.d(getClass().getSimpleName(), "Watchdog created for " + watchMe.getLocalUser().getUid());
        watch = watchMe;
        if (watch != null) {
            active = true;
        }
    }

    public void startWatch() {
        Log.d(getClass().getSimpleName(), "Watch started");
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopWatch() {
        Log.d(getClass().getSimpleName(), "Watch cancelled");
        if (thread != null) {
            // Interrupting wakes the sleeping run so it exits without waiting out the 30 seconds;
            // clearing the field makes run skip any reconnect it has not yet begun.
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isRunning() {
        // All three must hold: a thread that has finished while the field still points to it
        // counts as not running.
        return active && thread != null && thread.isAlive();
    }

    @Override
    public void run() {
        Log.d(getClass().getSimpleName(), "Thread started");
        while (isMyAccountDown() && active) {
            // stopWatch runs under the account's lock: a watch stopped while waiting for it reconnects nothing
            synchronized (watch) {
                if (thread == Thread.currentThread()) watch.reconnect();
            }

            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                Log.d(getClass().getSimpleName(), "Thread exited");
                break;
            }
        }
        Log.d(getClass().getSimpleName(), "Watchdog is winner ;)");
        thread = null;
        active = false;
    }

    private boolean isMyAccountDown() {
        Log.d(getClass().getSimpleName(), "Checking account state...");
        // 3 is the account state code for being online
        return (watch.getAccountState() != 3);
    }
}
