package com.syvonix.finochat.components.utils

import android.annotation.SuppressLint
import android.text.TextUtils

/**
 * Tells which vendor system the device runs, from the vendor's build properties.
 */
object Rom {

    private const val KEY_VERSION_EMUI = "ro.build.version.emui"

    fun isEmui(): Boolean = !TextUtils.isEmpty(getProp(KEY_VERSION_EMUI))

    /**
     * Reads a system property; an unknown key, or a platform that hides the properties, gives "".
     */
    @SuppressLint("PrivateApi")
    private fun getProp(name: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            clazz.getMethod("get", String::class.java).invoke(null, name) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
