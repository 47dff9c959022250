package com.syvonix.lib.applet.utils

import android.content.Context

/**
 * The host app as the runtime reports it: its package name and its version name.
 */
object AppUtils2 {

    @JvmStatic
    fun getAppIdentifier(context: Context): String? = AppUtils.getPackageName(context)

    @JvmStatic
    fun getVersionName(context: Context): String? = AppUtils.getAppVersionName(context)
}
