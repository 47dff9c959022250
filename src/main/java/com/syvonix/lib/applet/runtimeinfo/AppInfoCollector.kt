package com.syvonix.lib.applet.runtimeinfo

import android.content.Context
import java.util.UUID

/**
 * The device's id for the runtime's reports: a random id made once and kept in the runtime's preferences.
 */
class AppInfoCollector(private val context: Context) {

    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("fin_applet", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).apply()
        }
    }
}
