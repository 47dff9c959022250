package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.runtimeinfo.AppInfoCollector

/**
 * The device facts the supervise info carries: the runtime's device id, the model and the Android version.
 */
class DeviceManager(private val context: Context) {

    fun getDeviceId(): String? = AppInfoCollector(context).getDeviceId()

    fun getDeviceModel(): String = Build.MODEL

    fun getSystemVersion(): String = Build.VERSION.RELEASE
}
