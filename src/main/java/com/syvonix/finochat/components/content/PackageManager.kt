package com.syvonix.finochat.components.content

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

/**
 * The icon of an installed app, or null when no app has that package name.
 */
fun PackageManager.getAppIcon(packageName: String): Drawable? = try {
    getApplicationIcon(packageName)
} catch (e: PackageManager.NameNotFoundException) {
    null
}

/**
 * The label of an installed app, or null when no app has that package name.
 */
fun PackageManager.getAppName(packageName: String): String? = try {
    getApplicationLabel(getApplicationInfo(packageName, 0)).toString()
} catch (e: PackageManager.NameNotFoundException) {
    null
}
