package com.syvonix.lib.applet.utils

import android.content.Context

object AppUtils {

    @JvmStatic
    fun getPackageName(context: Context): String? = context.packageName

    @JvmStatic
    fun getAppName(context: Context): String? = context.applicationInfo.loadLabel(context.packageManager)?.toString()

    @JvmStatic
    fun getAppVersionName(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }

    /**
     * The host app as the runtime reports it: its package name and its version name.
     */
    @JvmStatic
    fun getAppIdentifier(context: Context): String? = getPackageName(context)

    @JvmStatic
    fun getVersionName(context: Context): String? = getAppVersionName(context)
}

/**
 * The host app's name as the device shows it, "" when it has none.
 */
fun Context.getLocalAppName(): String = AppUtils.getAppName(this).orEmpty()
