/*
 * Follows the application's activity lifecycle. current weakly holds the activity most recently
 * created or resumed, and startedCount counts the activities that are started but not yet stopped.
 * Listeners hear only when that count goes from 0 to 1 or from 1 to 0. Nothing is tracked until
 * init has registered the callbacks.
 */
package com.syvonix.finochat.components.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities: the one on top, and whether the app is in the foreground (at
 * least one activity started).
 */
object TaskManager {

    /**
     * Weak, so a finished activity can still be garbage-collected; it is also cleared when the
     * activity it holds is destroyed.
     */
    private var current: WeakReference<Activity>? = null

    /**
     * Switching screens keeps this above zero: A started gives 1, B started gives 2, A stopped
     * gives 1, so no background callback fires.
     */
    private var startedCount = 0

    private val listeners = CopyOnWriteArrayList<Listener>()

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            current = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            startedCount++
            if (startedCount == 1) {
                listeners.forEach { it.onBecameForeground() }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount == 0) {
                listeners.forEach { it.onBecameBackground() }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Clears only if it still holds this activity, so a newer activity that was resumed in
            // the meantime is kept.
            if (current?.get() === activity) {
                current = null
            }
        }
    }

    /**
     * Registers once with the application of context; later calls do nothing.
     */
    fun init(context: Context) {
        val application = context.applicationContext as Application
        // Removing the callbacks first means that repeated init calls leave a single registration.
        application.unregisterActivityLifecycleCallbacks(callbacks)
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    fun currentActivity(): Activity? {
        return current?.get()
    }

    fun isForeground(): Boolean {
        return startedCount > 0
    }

    fun isBackground(): Boolean {
        return !isForeground()
    }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onBecameForeground()

        fun onBecameBackground()
    }
}
