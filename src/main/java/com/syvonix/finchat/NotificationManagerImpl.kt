/*
 * Keeps observers per event key and delivers each event to the observers registered under that
 * key; adding, removing and the snapshot taken for delivery all lock on this instance.
 */
package com.syvonix.finchat

import android.content.Context
import com.syvonix.finochat.sdk.INotificationManager
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap

class NotificationManagerImpl : INotificationManager {
    private val observers = ConcurrentHashMap<String, Vector<INotificationManager.Observer>>()

    override fun addObserver(key: String, observer: INotificationManager.Observer) {
        synchronized(this) {
            if (observers[key] == null) {
                observers[key] = Vector()
            }
            var keyObservers = observers[key]!!
            if (!keyObservers.contains(observer)) {
                keyObservers.addElement(observer)
            }
        }
    }

    override fun hasObserver(key: String?): Boolean {
        // A key whose observers were all removed keeps an empty list, which this still reports as
        // false.
        return (key?.let { observers[it] }?.size ?: 0) > 0
    }

    override fun notifyEvent(key: String, map: Map<String, Any?>?) {
        synchronized(this) {
            // The observers are copied under the lock but called after it is released, so a
            // callback may add or remove observers without deadlocking or breaking the loop.
            observers[key]?.toTypedArray()
        }?.forEach { it.onEvent(key, map) }
    }

    @Synchronized
    override fun removeObserver(key: String, observer: INotificationManager.Observer) {
        observers[key]?.removeElement(observer)
    }

    override fun init(context: Context?) {

    }
}
