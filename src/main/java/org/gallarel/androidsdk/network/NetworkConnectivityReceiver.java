/*
 * Receives connectivity broadcasts, reads the active network from the system connectivity service
 * and tells the registered network listeners only when the connected flag flips. The last known
 * state lives in one field shared by the receiver and its callers. Listeners are kept in a list
 * guarded by its own lock, and notification works on a copy taken under that lock.
 */
package org.gallarel.androidsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.gallarel.androidsdk.listeners.IMXNetworkEventListener;

/**
 * Follows the network connection (CONNECTIVITY_ACTION) and tells its listeners when it comes
 * or goes.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {
    private final List<IMXNetworkEventListener> mListeners = new ArrayList<>();

    /**
     * Starts true, so a first check that finds a network stays silent and a first check that finds
     * none notifies the listeners.
     */
    private boolean mIsConnected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNetworkConnection(context);
    }

    /**
     * Reads the connection state and tells the listeners when it has changed.
     */
    public void checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnected();
        // Repeated broadcasts with the same state, for example two in a row while connected, stop
        // here and reach no listener.
        if (isConnected != mIsConnected) {
            mIsConnected = isConnected;
            List<IMXNetworkEventListener> listeners;
            // The copy lets a listener add or remove listeners during its callback without a
            // concurrent-modification failure, and the lock is released before any callback runs.
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (IMXNetworkEventListener listener : listeners) {
                listener.onNetworkConnectionUpdate(isConnected);
            }
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void addEventListener(IMXNetworkEventListener listener) {
        synchronized (mListeners) {
            // Null and duplicate listeners are ignored, so each listener is told at most once for
            // each change.
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeEventListener(IMXNetworkEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }
}
