package com.syvonix.finochat.components.content

import android.os.Build

/**
 * The device's name as its maker sells it, e.g. "HUAWEI ELE-AL00"; the model alone when it already
 * starts with the maker's name.
 */
fun deviceName(): String {
    val manufacturer = Build.MANUFACTURER ?: ""
    val model = Build.MODEL ?: ""
    return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim()
}
