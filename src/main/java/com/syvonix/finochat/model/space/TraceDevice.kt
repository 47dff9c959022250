package com.syvonix.finochat.model.space

import android.os.Build

/**
 * The device an operation was made on.
 */
data class TraceDevice(
    val platform: String = "Android",
    val brand: String = Build.BRAND,
    val model: String = Build.MODEL,
    val version: String = Build.VERSION.RELEASE
)
