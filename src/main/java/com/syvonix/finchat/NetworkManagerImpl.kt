/*
 * Relays connectivity changes from the current session's network receiver to listeners registered
 * here. start attaches one internal listener to that receiver and stop detaches the same object;
 * between them each update goes to every registered listener in the order they were added.
 * Listeners may be added before start. When the session manager, session or receiver is absent,
 * start and stop do nothing and isNetworkConnected returns false.
 */
package com.syvonix.finchat

import android.content.Context

import com.syvonix.finochat.sdk.INetworkManager
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.listeners.IMXNetworkEventListener

class NetworkManagerImpl : INetworkManager {

    /**
     * Duplicates are allowed: a listener added twice is notified twice, and one remove call drops
     * only its first occurrence.
     */
    private val listeners = arrayListOf<INetworkManager.NetworkEventListener>()
    /**
     * Kept as a single instance so stop removes exactly the object start added.
     */
    private var networkEventListener = object : IMXNetworkEventListener {
        override fun onNetworkConnectionUpdate(isConnected: Boolean) {
            if (listeners.isNotEmpty()) {
                listeners.forEach {
                    it.onNetworkConnectionUpdate(isConnected)
                }
            }
        }
    }

    override fun init(context: Context?) {

    }

    override fun start() {
        ServiceFactory.getInstance().sessionManager
            ?.getCurrentSession()
            ?.networkConnectivityReceiver
            ?.addEventListener(networkEventListener)
    }

    override fun stop() {
        ServiceFactory.getInstance().sessionManager
            ?.getCurrentSession()
            ?.networkConnectivityReceiver
            ?.removeEventListener(networkEventListener)
    }

    override fun isNetworkConnected(): Boolean {
        return ServiceFactory.getInstance().sessionManager
            ?.getCurrentSession()?.networkConnectivityReceiver?.isConnected ?: false
    }

    override fun addNetworkEventListener(listener: INetworkManager.NetworkEventListener?) {
        // A null listener is ignored, and the same holds for remove.
        listener?.let { listeners.add(it) }
    }

    override fun removeNetworkEventListener(listener: INetworkManager.NetworkEventListener?) {
        listener?.let { listeners.remove(it) }
    }
}
