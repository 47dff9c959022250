/*
 * Declares network-state tracking for the SDK. start and stop bracket the monitoring,
 * isNetworkConnected answers directly, and each registered listener receives connection changes as
 * a boolean.
 */
package com.syvonix.finochat.sdk;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The current session's network state, passed on to listeners.
 */
public interface INetworkManager extends IProvider {

    void start();

    void stop();

    boolean isNetworkConnected();

    void addNetworkEventListener(NetworkEventListener listener);

    void removeNetworkEventListener(NetworkEventListener listener);

    interface NetworkEventListener {
        void onNetworkConnectionUpdate(boolean isConnected);
    }
}
