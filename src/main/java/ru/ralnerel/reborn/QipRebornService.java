/*
 * Keeps a messaging core running inside a foreground Android service, with a notification that
 * shows its progress. onCreate finds startForeground or setForeground by reflection and shows the
 * service notification. It then starts an InitAppTask thread to load and log in the native core,
 * and registers a keep-alive receiver and network listeners. Keep-alive ticks fire protocol
 * timers, schedule the next wakeup alarm, which comes back to onStart as ACTION_SEND_KEEPALIVES,
 * and retry pending messages. Intents to onStart drive base-account update, reset and quit, and
 * the binder changes status or sends text. onDestroy always stores the kernel and shuts it down
 * only when quitting.
 */
package ru.ralnerel.reborn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import ru.ralnerel.R;
import ru.ralnerel.qiplib.NativeBridge;
import ru.ralnerel.qiplib.QLCore;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.data.Status;
import ru.ralnerel.reborn.messaging.MessageSender;
import ru.ralnerel.reborn.ui.activities.MainScreen;
import ru.ralnerel.reborn.util.DebugHelper;
import ru.ralnerel.reborn.util.HistoryImporter;
import ru.ralnerel.reborn.util.InitHelper;
import ru.ralnerel.reborn.util.MessageRepeatManager;
import ru.ralnerel.reborn.util.NetworkWatcher;
import ru.ralnerel.reborn.util.QipTimerManager;
import ru.ralnerel.reborn.util.SettingsHelper;
import ru.ralnerel.reborn.util.SettingsImporter;
import ru.ralnerel.reborn.util.WifiLocker;

public class QipRebornService extends Service {
    /**
     * Holds the value of the service_name string resource; onCreate passes that same resource id
     * directly as the foreground notification id.
     */
    public static final int NOTIFICATION_ID = R.string.service_name;

    /**
     * Handled in onStart: cancels alarms and timers, marks the native state RELOADING, reruns
     * InitAppTask and asks the core to reset its base account.
     */
    public static final String ACTION_RESET_BASE_ACCOUNT = "ru.ralnerel.reborn.QipRebornService.ACTION_RESET_BASE_ACCOUNT"; //$NON-NLS-1$

    /**
     * Handled in onStart by running InitAppTask again, which logs in if the native state is
     * WAITING_FOR_BASE_ACCOUNT.
     */
    public static final String ACTION_UPDATE_BASE_ACCOUNT = "ru.ralnerel.reborn.QipRebornService.ACTION_UPDATE_BASE_ACCOUNT"; //$NON-NLS-1$

    /**
     * Handled in onStart: sets SHUTTING_DOWN before stopSelf, which is what makes onDestroy shut
     * the kernel down instead of only storing it.
     */
    public static final String ACTION_QUIT_QIP = "ru.ralnerel.reborn.QipRebornService.ACTION_QUIT_QIP"; //$NON-NLS-1$

    /**
     * Reaches the service two ways: as a service intent from the alarm in setNextAlert, handled in
     * onStart, and as a broadcast caught by aliveReceiver.
     */
    public static final String ACTION_SEND_KEEPALIVES = "ru.ralnerel.reborn.QipRebornService.ACTION_SEND_KEEPALIVES"; //$NON-NLS-1$

    public static final String EXTRA_CONTACT_TITLE = "ru.ralnerel.reborn.QipRebornService.EXTRA_CONTACT_TITLE"; //$NON-NLS-1$

    public static final String EXTRA_MESSAGE_ID = "ru.ralnerel.reborn.QipRebornService.EXTRA_MESSAGE_ID"; //$NON-NLS-1$

    public static final String EXTRA_MESSAGE_PREVIEW = "ru.ralnerel.reborn.QipRebornService.EXTRA_MESSAGE_PREVIEW"; //$NON-NLS-1$

    public static final String EXTRA_CONTACT_ID = "ru.ralnerel.reborn.QipRebornService.EXTRA_CONTACT_ID"; //$NON-NLS-1$

    public static final String EXTRA_ACCOUNT_ID = "ru.ralnerel.reborn.QipRebornService.EXTRA_ACCOUNT_ID"; //$NON-NLS-1$

    public static final String EXTRA_PLAY_SOUNDS = "ru.ralnerel.reborn.QipRebornService.EXTRA_PLAY_SOUNDS";

    /**
     * Fallback keep-alive period in milliseconds (90 s), used when the timer manager reports no
     * pending protocol timer.
     */
    private static final long KEEPALIVE_INTERVAL = 90000L;

    private MessageSender sender;
    /**
     * Pending intent of the currently scheduled keep-alive alarm; cancelAnyAlerts and keepAlive
     * set it back to null.
     */
    private PendingIntent pIntent = null;
    private MessageRepeatManager repeater = null;
    private WifiLocker wifiLocker = null;
    private QipTimerManager timerManager;
    private NetworkWatcher networkWatcher;

    /**
     * Parameter lists used to look up setForeground(boolean), startForeground(int, Notification)
     * and stopForeground(boolean) by reflection.
     */
    private final static Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    private final static Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private final static Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};

    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused for every reflective invoke; each compat method fills them just
     * before calling.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * When startForeground was found it gets the id and notification, and any failure is ignored
     * silently. On the setForeground path the notification target is first pointed at the start
     * screen, and InitAppTask.onPostExecute later resets it to the default.
     */
    void startForegroundCompat(int id, Notification notification) {
        DebugHelper.d(getClass().getSimpleName(), "Starting foreground");
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = id;
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (Exception e) {
            }
        } else {
            QipRebornApplication.getInstance().getNotificationManager()
                    .setTargetToStartScreen();
            mSetForegroundArgs[0] = Boolean.TRUE;
            try {
                mSetForeground.invoke(this, mSetForegroundArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stopForeground(true) also removes the notification; the extra cancel on that path runs only
     * if the invoke did not throw. On the setForeground path the notification is cancelled before
     * dropping foreground.
     */
    void stopForegroundCompat() {
        DebugHelper.d(getClass().getSimpleName(), "Stopping foreground");
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
                QipRebornApplication.getInstance().getNotificationManager()
                        .cancel();
            } catch (Exception e) {
            }
        } else {
            QipRebornApplication.getInstance().getNotificationManager().cancel();
            mSetForegroundArgs[0] = Boolean.FALSE;
            try {
                mSetForeground.invoke(this, mSetForegroundArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {

        // Helpers are created before anything that can trigger keepAlive or repeatMessages, since
        // both use timerManager and repeater.
        super.onCreate();
        sender = new MessageSender();
        repeater = new MessageRepeatManager(sender);
        wifiLocker = new WifiLocker();
        timerManager = new QipTimerManager();
        // Both newer methods must exist. If either lookup fails, both are cleared and
        // setForeground is used instead. If that is missing too, onCreate throws and the service
        // cannot start.
        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground",
                        mSetForegroundSignature);
            } catch (NoSuchMethodException e1) {
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
        // Going foreground here puts the notification in place before the init thread starts
        // writing progress text into it.
        startForegroundCompat(
                R.string.service_name,
                QipRebornApplication.getInstance().getNotificationManager()
                .getServiceNotification());
        // Initialization runs on its own thread, so onCreate returns while the native core is
        // still loading.
        InitAppTask initTask = new InitAppTask();
        initTask.execute();
        // The receiver stays registered for the life of the service and is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SEND_KEEPALIVES);
        DebugHelper.d(getClass().getSimpleName(), "Registering receiver");
        registerReceiver(aliveReceiver, filter);
        // Network available leads to keepAlive, a Wi-Fi lock and a message retry; network lost
        // releases the Wi-Fi lock.
        networkWatcher = new NetworkWatcher(this.getApplicationContext());
        networkWatcher.addNetworkAvailableListener(onConnected);
        networkWatcher.addNetworkLostListener(onDisconnected);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service's default onStartCommand calls onStart, so every action in the intent is handled
        // there before the flags below are checked.
        super.onStartCommand(intent, flags, startId);
        // A redelivered start has already been processed by onStart above; the service then stops
        // itself, which ends in onDestroy.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            DebugHelper.w(getClass().getSimpleName(), "Stopping self by flags " + Integer.toString(flags));
            this.stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("CRASH", "Service onDestroy");
        super.onDestroy();
        // Alarm and protocol timers are cancelled first, so no keep-alive tick targets a destroyed
        // service.
        cancelAnyAlerts();
        unregisterReceiver(aliveReceiver);
        networkWatcher.unregister();
        networkWatcher = null;
        // The kernel is stored on every destroy, whether or not the app is quitting.
        QipRebornApplication.getQipCore().storeKernel();
        // SHUTTING_DOWN is only set by ACTION_QUIT_QIP, so a destroy for any other reason leaves
        // the kernel running.
        if (QipRebornApplication.getInstance().getState().getNativeState()
                .equals(QipRebornApplication.NativeState.SHUTTING_DOWN)) {
            try {
                SettingsHelper settings = new SettingsHelper(this);
                // Without auto-login, the base account is left with the device fingerprint plus
                // model as its second parameter, not the stored password. With no accounts there
                // is no base account to change, and the kernel is still shut down.
                if (!settings.isAutoLogin()
                        && !QipRebornApplication.getContacts().getAccounts().isEmpty()) {
                    AccountInfo baseAccount = QipRebornApplication.getContacts()
                            .getAccounts().get(0);
                    QipRebornApplication
                            .getQipCore()
                            .setBaseAccountParams(baseAccount.getUin(),
                                    Build.FINGERPRINT + Build.MODEL);
                }
                QipRebornApplication.getQipCore().shutdownKernel();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // SHUTTED_DOWN is recorded in finally, so the state moves on even when changing
                // the account or shutting down throws.
                QipRebornApplication
                        .getInstance()
                        .getState()
                        .setNativeState(
                                QipRebornApplication.NativeState.SHUTTED_DOWN);
            }
        }
        // Foreground and the notification are dropped last, after the kernel work.
        stopForegroundCompat();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent is ignored. Each action is tested separately, but an intent carries one
        // action, so at most one branch runs.
        if (intent != null) {
            if (intent.getAction() != null
                    && intent.getAction().equals(ACTION_UPDATE_BASE_ACCOUNT)) {
                InitAppTask initTask = new InitAppTask();
                initTask.execute();
            }
            if (intent.getAction() != null
                    && intent.getAction().equals(ACTION_RESET_BASE_ACCOUNT)) {
                // Stops keep-alives and timers before reloading, so no tick reaches the core while
                // it resets.
                cancelAnyAlerts();
                QipRebornApplication
                        .getInstance()
                        .getState()
                        .setStatusResource(R.string.rb_init_status_reloading);
                QipRebornApplication
                        .getInstance()
                        .getNotificationManager()
                        .updateNotificationText(
                                getString(R.string.service_name),
                                getString(R.string.rb_init_status_reloading));
                // RELOADING must be set before the task starts. An already initialized task then
                // takes its RELOADING branch: it clears UI events and waits until the core leaves
                // that state after resetBaseAccount below.
                QipRebornApplication
                        .getInstance()
                        .getState()
                        .setNativeState(
                                QipRebornApplication.NativeState.RELOADING);
                InitAppTask initTask = new InitAppTask();
                initTask.execute();
                Log.w(getClass().getSimpleName(), "Starting base account reset...");
                QipRebornApplication.getQipCore().resetBaseAccount();
            }
            if (intent.getAction() != null
                    && intent.getAction().equals(ACTION_QUIT_QIP)) {
                QipRebornApplication
                        .getInstance()
                        .getState()
                        .setNativeState(QipRebornApplication.NativeState.SHUTTING_DOWN);
                // Alarms and the Wi-Fi lock are released before stopSelf; onDestroy then stores
                // and shuts down the kernel because of SHUTTING_DOWN.
                cancelAnyAlerts();
                unlockWifi();
                stopSelf();
            }
            if (intent.getAction() != null
                    && intent.getAction().equals(ACTION_SEND_KEEPALIVES)) {
                // Reached when the alarm from setNextAlert fires, since its pending intent targets
                // this service with this action.
                keepAlive();
            }
        }
    }

    /**
     * Client handle returned from onBind; its methods act on the service's state and the shared
     * core.
     */
    public class QipServiceBinder extends Binder {
        /**
         * Going offline also cancels alarms and timers and releases Wi-Fi. When the old or new
         * global status is offline, every account's last status is saved; otherwise only accounts
         * currently online are saved. Example: Online to Away with account A online and B offline
         * saves Away for A only. The core receives the enum ordinal, so reordering NativeStatus
         * changes the value sent.
         */
        public void setGlobalStatus(Status status) {
            Status oldStatus = QipRebornApplication.getInstance()
                    .getGlobalStatus();
            if (status.isOffline()) {
                cancelAnyAlerts();
                unlockWifi();
            }
            List<AccountInfo> accounts = QipRebornApplication.getContacts()
                    .getAccounts();
            for (AccountInfo info : accounts) {
                boolean save = false;
                if (oldStatus.isOffline()) {
                    save = true;
                } else if (status.isOffline()) {
                    save = true;
                } else {
                    if (!info.getStatus().isOffline()) {
                        save = true;
                    }
                }
                if (save) {
                    SettingsHelper.saveLastAccountStatus(
                            info.getNativeHandle(), status.getUserStatus());
                }
            }

            NativeBridge.NativeStatus nStatus = status.toNativeStatus();
            QipRebornApplication.getQipCore().setGlobalStatus(nStatus.ordinal());
        }

        /**
         * Sets one account's native status by ordinal and always saves it as that account's last
         * status.
         */
        public void setAccountStatus(int accountHandle, Status status) {
            NativeBridge.NativeStatus nStatus = status.toNativeStatus();
            QipRebornApplication.getQipCore().setStatus(accountHandle,
                    nStatus.ordinal());
            SettingsHelper.saveLastAccountStatus(accountHandle,
                    status.getUserStatus());
        }

        /**
         * Passes straight through to the service's MessageSender.
         */
        public void sendTextMessage(int targetContactHandle, String text) {
            sender.sendTextMessage(targetContactHandle, text);
        }
    }

    /**
     * A plain Thread shaped like AsyncTask: execute starts it, and publishProgress and
     * onPostExecute run on this worker thread, not the UI thread.
     */
    private class InitAppTask extends Thread {

        private void publishProgress(int status) {
            onProgressUpdate(status);
        }

        public void execute() {
            start();
        }

        /**
         * Runs on this worker thread: loads and initializes the native core
         * if needed, or logs in / waits for a reload otherwise.
         * 
         * @return false if initialization failed or the native core crashed
         */
        protected Boolean doInBackground() {
            try {
                // First run: load the core, import old history and settings, load smileys, init
                // native, wait out transient states, sync settings and antispam, then log in if
                // waiting for a base account. With no base account the login is skipped and it
                // still reports ready.
                if (!QipRebornApplication.getInstance().getState()
                        .isInitialized()) {
                    publishProgress(R.string.rb_init_status_importing);
                    QipRebornApplication.getInstance().loadNativeCore();
                    new HistoryImporter().loadOldHistory();

                    SettingsImporter.importOldSettings();
                    SettingsImporter.cleanupOldFiles();

                    publishProgress(R.string.rb_init_status_loading_smileys);
                    InitHelper.loadSmileysInSeparateThread();
                    publishProgress(R.string.rb_init_status_loading);
                    InitHelper.initNative();

                    publishProgress(R.string.rb_init_status_logging_in);
                    waitForNativeState();

                    SettingsImporter.syncSettingsWithQipCore();
                    SettingsHelper helper = new SettingsHelper(QipRebornService.this);
                    InitHelper.setAntispamMode(helper.getAntispamMode());

                    if (QipRebornApplication
                            .getInstance()
                            .getState()
                            .getNativeState()
                            .equals(QipRebornApplication.NativeState.WAITING_FOR_BASE_ACCOUNT)) {
                        AccountInfo baseAccount = QipRebornApplication
                                .getInstance().baseAccount;
                        if (baseAccount != null) {
                            loginWithQip(baseAccount);
                        }
                    }
                    publishProgress(R.string.rb_init_status_ready);
                    // The first keepAlive schedules the first alarm; after that each tick
                    // schedules the next.
                    keepAlive();
                } else {
                    // Already initialized: log in if waiting for a base account, return false if
                    // CRASHED, or clear UI events, reset the main tab and wait when RELOADING. Any
                    // other state does nothing and returns true.
                    if (QipRebornApplication
                            .getInstance()
                            .getState()
                            .getNativeState()
                            .equals(QipRebornApplication.NativeState.WAITING_FOR_BASE_ACCOUNT)) {
                        AccountInfo baseAccount = QipRebornApplication
                                .getInstance().baseAccount;
                        if (baseAccount != null) {
                            loginWithQip(baseAccount);
                        }
                    } else {
                        if (QipRebornApplication
                                .getInstance()
                                .getState()
                                .getNativeState()
                                .equals(QipRebornApplication.NativeState.CRASHED)) {
                            return false;
                        } else {
                            if (QipRebornApplication
                                    .getInstance()
                                    .getState()
                                    .getNativeState()
                                    .equals(QipRebornApplication.NativeState.RELOADING)) {
                                QipRebornApplication.getInstance()
                                        .getUiEventsManager().clear();
                                MainScreen.lastInstanceSelectedTab = 0;
                                waitForNativeState();
                                publishProgress(R.string.rb_init_status_ready);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception, including an interrupted wait, yields false. onPostExecute stores
                // that as not initialized, so the next task runs the full first-run path again.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Stores the given status resource in the application state and shows
         * it in the service notification.
         */
        protected void onProgressUpdate(Integer... values) {
            // Only values[0] is used, and it must be a string resource id, because it is passed to
            // both setStatusResource and getString.
            QipRebornApplication app = QipRebornApplication.getInstance();
            QipRebornApplication.ApplicationState state = app.getState();
            state.setStatusResource(values[0]);
            QipRebornApplication
                    .getInstance()
                    .getNotificationManager()
                    .updateNotificationText(getString(R.string.service_name),
                            getString(values[0]));

        }

        /**
         * Marks the application as initialized according to the result and
         * resets the notification target.
         */
        protected void onPostExecute(Boolean result) {
            QipRebornApplication app = QipRebornApplication.getInstance();
            QipRebornApplication.ApplicationState state = app.getState();
            // A false result lets a later InitAppTask go through full initialization again.
            state.setInitialized(result);
            QipRebornApplication.getInstance().getNotificationManager()
                    .resetTargetToDefault();
        }

        /**
         * Waits until native core left any transient state and ended operation
         * 
         * @throws InterruptedException
         */
        private void waitForNativeState() throws InterruptedException {
            // Polls every 200 ms with no timeout until the state is anything other than
            // NOT_STARTED, STARTED or RELOADING, for example WAITING_FOR_BASE_ACCOUNT or CRASHED.
            QipRebornApplication.NativeState nstate = QipRebornApplication.getInstance().getState()
                    .getNativeState();
            while (nstate.equals(QipRebornApplication.NativeState.NOT_STARTED)
                    || nstate.equals(QipRebornApplication.NativeState.STARTED)
                    || nstate.equals(QipRebornApplication.NativeState.RELOADING)) {
                Thread.sleep(200);
                DebugHelper.d("QIP Service", "Waiting for right application state [current is "+nstate.name()+"]...");
                nstate = QipRebornApplication.getInstance().getState()
                        .getNativeState();
            }
        }

        /**
         * Logs in with QIP base account.
         * 
         * @throws InterruptedException
         */
        private void loginWithQip(AccountInfo baseAccount)
                throws InterruptedException {
            // RELOADING is set before the parameters are passed, so the following wait blocks
            // until the state is changed away from RELOADING.
            QipRebornApplication
                    .getInstance()
                    .getState()
                    .setNativeState(QipRebornApplication.NativeState.RELOADING);
            QLCore core = QipRebornApplication.getQipCore();
            core.setBaseAccountParams(baseAccount.getUin(),
                    baseAccount.getPassword());
            DebugHelper.d("QipRebornService", "Logging in with QIP account");
            publishProgress(R.string.rb_init_status_logging_in);
            waitForNativeState();
            publishProgress(R.string.rb_init_status_ready);
        }

        /**
         * Runs one task at a time, so a task started while another is still initializing waits
         * for it and then sees the app initialized instead of loading the native core again.
         */
        @Override
        public void run() {
            // Locking on the class serializes all tasks, not just this instance.
            synchronized (InitAppTask.class) {
                Boolean result = doInBackground();
                onPostExecute(result);
            }
        }
    }

    private void keepAlive() {
        Log.i(getClass().getSimpleName(), "Triggered keep-alive alarm");
        // fireAllAccounts returns the next protocol timer time, with 0 meaning none. For example,
        // at now = 1,000,000 ms with no timer, the alarm is set for 1,090,000 ms.
        long nextTime = timerManager.fireAllAccounts();
        if (nextTime == 0) {
            DebugHelper.d(this.getClass().getSimpleName(), "Setting default timer");
            nextTime = System.currentTimeMillis() + KEEPALIVE_INTERVAL;
        } else {
            DebugHelper.d(this.getClass().getSimpleName(), "Setting next protocol timer");
        }
        // The same intent and request code 0 with FLAG_UPDATE_CURRENT yield a matching
        // PendingIntent, so the new alarm replaces the previous one instead of adding another.
        pIntent = null;
        setNextAlert(nextTime);
        repeatMessages();
    }

    /**
     * RTC_WAKEUP takes wall-clock time and wakes the device; delivery goes through the service
     * start path to onStart.
     */
    private void setNextAlert(long time) {
        DebugHelper.d(this.getClass().getSimpleName(), "Setting next timer alert");
        Intent callMe = new Intent(this, QipRebornService.class);
        callMe.setAction(ACTION_SEND_KEEPALIVES);
        pIntent = PendingIntent.getService(getApplicationContext(), 0, callMe,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager aManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        aManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
    }

    /**
     * Cancels the scheduled keep-alive alarm and every protocol timer. Nothing reschedules until
     * keepAlive runs again from an intent, a broadcast or network availability.
     */
    private void cancelAnyAlerts() {
        AlarmManager aManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        aManager.cancel(pIntent);
        pIntent = null;
        timerManager.cancelAllTimers();
    }

    /**
     * Skips when a repeat is already running, so the alarm and network callbacks do not start
     * overlapping repeat runs.
     */
    private void repeatMessages() {
        if (!repeater.isInProgress()) {
            DebugHelper.d(this.getClass().getSimpleName(), "Trying to repeat messages");
            repeater.repeat();
        }
    }

    protected NetworkWatcher.OnNetworkAvailableListener onConnected = new NetworkWatcher.OnNetworkAvailableListener() {
        @Override
        public void onAvailable(NetworkInfo info) {
            // A keep-alive runs as soon as the network returns, firing timers and rescheduling
            // without waiting for the pending alarm.
            keepAlive();
            lockWifi(info);
            repeatMessages();
        }
    };

    protected NetworkWatcher.OnNetworkLostListener onDisconnected = new NetworkWatcher.OnNetworkLostListener() {
        @Override
        public void onLost(NetworkInfo info) {
            unlockWifi();
        }
    };

    private void lockWifi(NetworkInfo info) {
        SettingsHelper helper = new SettingsHelper(this);
        // The lock is taken only when the user setting is on and the available network is Wi-Fi.
        if (helper.isLockWifi()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI
                    && wifiLocker != null) {
                wifiLocker.lock();
            }
        }
    }

    private void unlockWifi() {
        if (wifiLocker != null) {
            wifiLocker.unlock();
        }
    }

    /**
     * Handles ACTION_SEND_KEEPALIVES sent as a broadcast; the alarm itself arrives through onStart
     * instead.
     */
    public class KeepAliveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugHelper.d("KeepAliveReceiver", "Setting service keep-alive");
            keepAlive();
        }
    }

    /**
     * Created with the service instance, so it exists by the time onCreate registers it.
     */
    public KeepAliveReceiver aliveReceiver = new KeepAliveReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder; binders hold no state of their own.
        return new QipServiceBinder();
    }

}
