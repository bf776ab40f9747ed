/*
 * Receives connectivity broadcasts and passes each one's NetworkInfo to either the available or
 * the lost listeners, chosen by isAvailable. The constructor registers the receiver with the given
 * context right away, so unregister must be called on that same object before the context goes
 * away. The listener lists are plain ArrayLists touched by the add methods and by onReceive, with
 * no locking.
 */
package ru.ralnerel.util.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;

public class NetworkWatcher extends BroadcastReceiver {

    public interface OnNetworkAvailableListener {
        public void onAvailable(NetworkInfo info);
    }

    public interface OnNetworkLostListener {
        public void onLost(NetworkInfo info);
    }

    /**
     * Duplicates are skipped by equals, so adding the same listener twice still gives one callback
     * per event; there is no way to remove a listener.
     */
    private ArrayList<OnNetworkAvailableListener> availListeners = new ArrayList<OnNetworkAvailableListener>();
    private ArrayList<OnNetworkLostListener> lostListeners = new ArrayList<OnNetworkLostListener>();

    private Context context = null;

    public NetworkWatcher(Context context) {
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        myFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.context = context;
        // Registering here means broadcasts can arrive before any listener is added, and such
        // events reach empty lists.
        context.registerReceiver(this, myFilter);
    }

    public void addNetworkAvailableListener(OnNetworkAvailableListener listener) {
        if (!availListeners.contains(listener)) availListeners.add(listener);
    }

    public void addNetworkLostListener(OnNetworkLostListener listener) {
        if (!lostListeners.contains(listener)) lostListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NetworkInfo info = null;

        // Only CONNECTIVITY_ACTION supplies info; a Wi-Fi state broadcast leaves it null and
        // notifies nobody.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }

        if (info != null) {
            // isAvailable, not isConnected, picks the branch, so a network that is available but
            // not yet connected goes to the available listeners.
            if (info.isAvailable()) {
                Log.d("NetworkWatcher", "Network is available: " + info.getTypeName());
                callAvailableListeners(info);
            } else {
                Log.d("NetworkWatcher", "Network is disconnected: " + info.getTypeName());
                callLostListeners(info);
            }
        }
    }

    private void callAvailableListeners(NetworkInfo info) {
        for (OnNetworkAvailableListener listener : availListeners) {
            listener.onAvailable(info);
        }
    }

    private void callLostListeners(NetworkInfo info) {
        for (OnNetworkLostListener listener : lostListeners) {
            listener.onLost(info);
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
