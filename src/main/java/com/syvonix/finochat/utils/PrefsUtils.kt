package com.syvonix.finochat.utils

import android.content.Context

/**
 * Values kept per module: each module has its own shared preferences file, named after it.
 */
object PrefsUtils {

    @JvmStatic
    fun getString(context: Context, module: String, key: String, defValue: String?): String? =
        context.getSharedPreferences(module, Context.MODE_PRIVATE).getString(key, defValue)

    @JvmStatic
    fun putString(context: Context, module: String, key: String, value: String?) {
        context.getSharedPreferences(module, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun remove(context: Context, module: String, key: String) {
        context.getSharedPreferences(module, Context.MODE_PRIVATE).edit().remove(key).apply()
    }
}
