package com.syvonix.lib.applet.core.ext

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Adds [flag] only when [predicate] returns true.
 */
fun Intent.addFlagsIf(flag: Int, predicate: () -> Boolean): Intent {
    if (predicate()) {
        addFlags(flag)
    }
    return this
}

/**
 * Starts this intent from [context], adding FLAG_ACTIVITY_NEW_TASK when it is not an Activity.
 */
fun Intent.startBy(context: Context) {
    // Starting an activity from a non-Activity context fails without FLAG_ACTIVITY_NEW_TASK.
    context.startActivity(addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK) { context !is Activity })
}
