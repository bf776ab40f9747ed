/*
 * Hosts the four tabs (accounts, contacts, chats, settings) and owns the binding to QipService,
 * handing the service to each tab activity. Tab activities call connect and disconnect. Requests
 * made before the bind completes are queued and replayed in serviceConnection, which also
 * registers this activity as the auth callback and applies the prevent-sleep preference to a dim
 * wake lock. An authorization flow runs through requestPin, which opens an authorization URL, and
 * onNewIntent, which receives the callback URI and passes its verifier to the accounts. A BACK
 * press moves the task to the background instead of finishing.
 */
package ru.ralnerel;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.accounts.AccountListTab;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.chats.ChatListTab;
import ru.ralnerel.contacts.ContactListTab;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AuthCallback;
import ru.ralnerel.settings.SettingsTab;
import ru.ralnerel.util.InternalPreferences;
import ru.ralnerel.util.LazyLoader;
import ru.ralnerel.util.StatsGenerator;

/**
 * QIP main activity.
 */
public class MainActivity extends TabActivity implements AuthCallback {

    /**
     * Tags of the four tabs, added in this order; setupTabs styles tab indices 0 to 3 in the same
     * order.
     */
    private static final String ID_TAB_ACCOUNTS = "accounts";
    private static final String ID_TAB_CONTACTS = "contacts";
    private static final String ID_TAB_CHATS = "chats";
    private static final String ID_TAB_SETTINGS = "settings";

    /**
     * Prefix of the callback URI returned by getCallbackUrl; onNewIntent ignores any intent whose
     * data does not start with it.
     */
    public static final String URL_CALLBACK = "qip://mainactivity/";

    /**
     * Preference key read by updateWakeLock; a missing value counts as false, so the screen is
     * allowed to sleep.
     */
    public static final String PREF_PREVENT_SLEEP = "prevent_sleep";

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set only in serviceConnection; it decides whether connect and disconnect act at once or
     * queue the listener.
     */
    private boolean connected;
    /**
     * Tabs waiting for the service; each is notified once in onServiceConnected and the list is
     * then emptied.
     */
    private final List<QipTabActivity> serviceConnectListeners = new ArrayList<QipTabActivity>();
    /**
     * Tabs that asked about disconnection while bound; they are notified and the list is emptied
     * when the connection is lost.
     */
    private final List<QipTabActivity> serviceDisconnectListeners = new ArrayList<QipTabActivity>();
    /**
     * Null until the bind completes, and kept after disconnection because onServiceDisconnected
     * does not clear it.
     */
    private QipService qipService;

    /**
     * Dim-screen lock created once in onCreate, acquired by updateWakeLock while prevent_sleep is
     * true and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        Intent inService = new Intent(this, QipService.class);
        // The bind is asynchronous, so the tabs created below may start before qipService is set;
        // this is why tab activities go through connect.
        bindService(inService, serviceConnection, Context.BIND_AUTO_CREATE);
        setContentView(R.layout.main);

        Resources res = getResources();
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        Intent intent;

        intent = new Intent().setClass(this, AccountListTab.class);
        spec = tabHost.newTabSpec(ID_TAB_ACCOUNTS).setIndicator(getString(R.string.tab_accounts),
                res.getDrawable(R.drawable.ic_tab_accounts)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ContactListTab.class);
        spec = tabHost.newTabSpec(ID_TAB_CONTACTS).setIndicator(getString(R.string.tab_contacts),
                res.getDrawable(R.drawable.ic_tab_contacts)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ChatListTab.class);
        spec = tabHost.newTabSpec(ID_TAB_CHATS).setIndicator(getString(R.string.tab_chats),
                res.getDrawable(R.drawable.ic_tab_chats)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, SettingsTab.class);
        spec = tabHost
                .newTabSpec(ID_TAB_SETTINGS)
                .setIndicator(getString(R.string.tab_settings),
                        res.getDrawable(R.drawable.ic_tab_settings)).setContent(intent);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);

        // Must run after all four tabs exist, because it styles children 0 to 3 of the tab widget.
        setupTabs(tabHost);

        // With readAgain true, the defaults from the settings XML are applied on every start,
        // filling keys that have no stored value without overwriting values already set.
        PreferenceManager.setDefaultValues(this, R.xml.settings, true);

        LazyLoader.load();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        // Only callback URIs are handled; any other new intent returns right after the super call.
        if (uri == null || !uri.toString().startsWith(URL_CALLBACK)) {
            return;
        }

        Toast.makeText(this, R.string.toast_oauth_resume, Toast.LENGTH_LONG).show();

        // The verifier goes to every available account, not just one; if an account throws, the
        // error is logged and alerted and the loop goes on to the next account.
        String pinCode = uri.getQueryParameter("oauth_verifier");

        final Account[] accounts = qipService.getIm().getAvailableAccounts(false);
        for (Account account : accounts) {
            try {
                account.onPinCode(pinCode);
            } catch (ImException e) {
                Log.e(TAG, "Error setting PIN", e);
                ContextHelper.alert(this, getString(R.string.dialog_error), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Re-applies prevent_sleep through the service, so it needs qipService set; onResume checks
     * connected before calling it.
     */
    public void updateWakeLock() {
        updateWakeLock(qipService, wakeLock);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the wake lock can only be updated once the service is connected;
        // until then the connected flag stays false.
        if (connected) {
            updateWakeLock();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The lock is always dropped when the activity leaves the foreground; onResume reacquires
        // it if the preference still asks for it.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Refreshes the stored user-agent statistics from the service's IM state on each pause,
        // skipped while the service is not yet bound.
        if (qipService != null) {
            StatsGenerator.extractPackageVersion(this);
            String stats = StatsGenerator.getUserAgent(qipService.getIm());
            InternalPreferences ip = new InternalPreferences(this);
            ip.setStats(stats);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding only drops this activity's connection; the service started in QipApplication
        // keeps running as a started service.
        unbindService(serviceConnection);
    }

    /**
     * A tab that asks after the bind gets the service immediately, and one that asks before it is
     * queued. For example, a tab created during onCreate is queued and notified when
     * onServiceConnected runs.
     */
    protected void connect(QipTabActivity serviceListener) {
        if (connected) {
            serviceListener.onServiceConnected(qipService);
        } else {
            serviceConnectListeners.add(serviceListener);
        }
    }

    /**
     * Mirror of connect: while unbound the tab is told at once, and while bound it waits in
     * serviceDisconnectListeners until the connection is lost.
     */
    protected void disconnect(QipTabActivity serviceListener) {
        if (!connected) {
            serviceListener.onServiceDisconnected();
        } else {
            serviceDisconnectListeners.add(serviceListener);
        }
    }

    protected boolean isConnected() {
        return connected;
    }

    @Override
    public void requestPin(String authUrl) {
        // open the authorization URL in an external viewer
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(authUrl));
        startActivity(intent);
    }

    @Override
    public String getCallbackUrl() {
        return URL_CALLBACK;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Tabs queued before the bind receive the service, then the queue is cleared so none
            // is notified twice; connected turns true only after that loop.
            qipService = ((QipService.LocalBinder) service).getService();
            for (QipTabActivity listener : serviceConnectListeners) {
                listener.onServiceConnected(qipService);
            }
            serviceConnectListeners.clear();
            connected = true;

            // Registers this activity so the IM layer can reach requestPin and getCallbackUrl,
            // then applies prevent_sleep now that the preference can be read through the service.
            qipService.getIm().setAuthCallback(MainActivity.this);
            updateWakeLock();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service connection is lost, not on unbindService, so the
            // queued tabs are told only in that case.
            for (QipTabActivity listener : serviceDisconnectListeners) {
                listener.onServiceDisconnected();
            }
            serviceDisconnectListeners.clear();
            connected = false;
        }
    };

    /**
     * Brings the lock in line with the preference. If the preference is true and the lock is free,
     * it acquires. If the preference is false and the lock is held, it releases. Otherwise nothing
     * changes, so repeated calls never acquire twice.
     */
    static public void updateWakeLock(QipService qipService, PowerManager.WakeLock wakeLock) {
        boolean preventSleep = qipService.getBooleanPref(PREF_PREVENT_SLEEP, false);

        if (!wakeLock.isHeld() && preventSleep) {
            wakeLock.acquire();
        } else if (wakeLock.isHeld() && !preventSleep) {
            wakeLock.release();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final boolean res;
        // Only BACK key-down is consumed; the matching key-up and all other keys take the normal
        // dispatch path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // On BACK press we just minimize to not allow
                // super's handler to destroy MainActivity accidentally.
                moveTaskToBack(true);
                res = true;
            } else {
                res = super.dispatchKeyEvent(event);
            }
        } else {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }

    private void setupTabs(TabHost tabHost) {
        // Relies on the main layout putting a LinearLayout first in the TabHost, with the
        // TabWidget as that layout's first child.
        TabWidget tw = (TabWidget) ((LinearLayout) tabHost.getChildAt(0)).getChildAt(0);
        // hide the tab strip: through its drawable fields if present, otherwise via setStripEnabled
        try {
            // getDeclaredField searches only the widget's own class, so fields declared in a
            // superclass are not found and control falls to the setStripEnabled branch.
            Field mBottomLeftStrip = tw.getClass().getDeclaredField("mBottomLeftStrip");
            Field mBottomRightStrip = tw.getClass().getDeclaredField("mBottomRightStrip");
            if (!mBottomLeftStrip.isAccessible()) {
                mBottomLeftStrip.setAccessible(true);
            }
            if (!mBottomRightStrip.isAccessible()) {
                mBottomRightStrip.setAccessible(true);
            }
            mBottomLeftStrip.set(tw, getResources().getDrawable(R.drawable.blank));
            mBottomRightStrip.set(tw, getResources().getDrawable(R.drawable.blank));
        } catch (NoSuchFieldException e) {
            try {
                Method stripEnabled = tw.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
                stripEnabled.invoke(tw, false);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
        }
        // Any other reflection failure is swallowed and leaves the default strip; the backgrounds
        // and title colors below are applied in every case.
        tw.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tabbar));
        // Children 0 to 3 are the four tab indicators, in the order they were added in onCreate.
        tw.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_states));
        tw.getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_states));
        tw.getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_states));
        tw.getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_states));
        ((TextView) tw.getChildAt(0).findViewById(android.R.id.title)).setTextColor(getResources()
                .getColorStateList(R.color.tab_text));
        ((TextView) tw.getChildAt(1).findViewById(android.R.id.title)).setTextColor(getResources()
                .getColorStateList(R.color.tab_text));
        ((TextView) tw.getChildAt(2).findViewById(android.R.id.title)).setTextColor(getResources()
                .getColorStateList(R.color.tab_text));
        ((TextView) tw.getChildAt(3).findViewById(android.R.id.title)).setTextColor(getResources()
                .getColorStateList(R.color.tab_text));
    }
}
