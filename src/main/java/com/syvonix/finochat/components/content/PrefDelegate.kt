/*
 * A property delegate that stores one value under the key name in SharedPreferences and picks the
 * typed getter and putter from the runtime type of defaultValue, not from the value being written.
 * The store is opened on first read or write: the app's default preferences when preferenceName is
 * null or blank, otherwise a private named file. Lists are kept as one comma-joined string and
 * split back on read.
 */
package com.syvonix.finochat.components.content

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefDelegate<T>(
    val context: Context,
    val name: String,
    private val defaultValue: T,
    private val preferenceName: String? = null) : ReadWriteProperty<Any?, T> {

    /**
     * Lazy without locking, so the store is looked up on first get or set rather than when the
     * delegate is built.
     */
    private val preferences: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {
        if (preferenceName.isNullOrBlank()) {
            PreferenceManager.getDefaultSharedPreferences(context)
        } else {
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        }
    }

    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // An Int default reads with getInt and a Set default reads with getStringSet; any other
        // type throws IllegalArgumentException. For a List the default is ignored: a missing key
        // reads as "" and gives an empty list, and "a,,b" gives [a, b] because empty pieces are
        // dropped.
        return when (defaultValue) {
            is Boolean -> preferences.getBoolean(name, defaultValue)
            is String -> preferences.getString(name, defaultValue)
            is Int -> preferences.getInt(name, defaultValue)
            is Float -> preferences.getFloat(name, defaultValue)
            is Long -> preferences.getLong(name, defaultValue)
            is Set<*> -> preferences.getStringSet(name, defaultValue as MutableSet<String>)
            is List<*> -> preferences.getString(name, "")!!
                .split(",")
                .filter { it.isNotEmpty() }

            else -> throw IllegalArgumentException("illegal type")
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The androidx edit helper applies the change asynchronously unless commit is requested.
        preferences.edit {
            when (defaultValue) {
                is Boolean -> putBoolean(name, value as Boolean)
                is String -> putString(name, value as String)
                is Int -> putInt(name, value as Int)
                is Float -> putFloat(name, value as Float)
                is Long -> putLong(name, value as Long)
                is Set<*> -> putStringSet(name, value as MutableSet<String>)
                is List<*> -> {
                    // listOf("a", "b") is stored as "a,b", and an empty list is stored as "",
                    // which reads back as an empty list.
                    putString(name, (value as List<String>).joinToString(","))
                }
                else -> throw IllegalArgumentException("illegal type")
            }
        }
    }
}
