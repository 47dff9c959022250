package org.gallarel.androidsdk.listeners;

/**
 * Told when the network connection comes or goes.
 */
public interface IMXNetworkEventListener {
    void onNetworkConnectionUpdate(boolean isConnected);
}
