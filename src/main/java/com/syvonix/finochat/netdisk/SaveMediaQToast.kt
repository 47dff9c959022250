/*
 * Shows a save-success toast when result is true and a save-failure toast otherwise; as a Runnable
 * it can be passed to runOnUiThread.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import org.jetbrains.anko.toast

internal class SaveMediaQToast(val result: Boolean, private val activity: Activity) : Runnable {
    override fun run() {
        if (result) {
            activity.toast(activity.getString(R.string.saved_successfully))
        } else {
            activity.toast(activity.getString(R.string.save_failed))
        }
    }
}
