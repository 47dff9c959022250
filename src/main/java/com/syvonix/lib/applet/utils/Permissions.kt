@file:JvmName("PermissionUtils")

package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.content.isPermissionGranted

/**
 * True when every one of the permissions is granted.
 */
fun checkPermissions(context: Context, vararg permissions: String): Boolean =
    permissions.all { context.isPermissionGranted(it) }

/**
 * Asks for the permissions that are missing and runs onGranted once all of them are granted; a
 * refusal runs nothing.
 */
@JvmName("requestPermissions")
fun askForPermissions(activity: Activity, permissions: Array<String>, onGranted: Runnable) {
    activity.checkPermissions(permissions, onSuccess = { onGranted.run() })
}
