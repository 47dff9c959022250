/*
 * Lazily creates the app's one high-importance notification channel and returns its id. The
 * channel is created the first time defaultChannel is read, using the application context held by
 * ServiceFactory's session manager.
 */
package com.syvonix.finochat.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.syvonix.finochat.services.ServiceFactory

object NotificationUtils {
    private const val DEFAULT_CHANNEL_ID = "default"

    /**
     * The id of the app's general notification channel, which is created (from Android 8 on) on
     * first use.
     */
    val defaultChannel: String by lazy {
        // Below Android 8 there are no channels, so only the id is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val context = ServiceFactory.getInstance().sessionManager.applicationContext
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(DEFAULT_CHANNEL_ID, "通知", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        DEFAULT_CHANNEL_ID
    }
}
