package com.syvonix.finochat.repository.matrix

import android.app.AlertDialog
import android.content.Context
import com.syvonix.finochat.components.app.TaskManager
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.crypto.MXCryptoError

/**
 * Tells the user that a message was held back because the room has devices they have not verified,
 * on the activity in front (the receiver may be the application); onResend runs when they send it
 * anyway.
 */
fun Context.displayUnKnowDeviceDialog(error: MXCryptoError, onResend: () -> Unit) {
    val activity = TaskManager.currentActivity() ?: return
    if (activity.isFinishing || activity.isDestroyed) return
    AlertDialog.Builder(activity)
        .setMessage(error.localizedMessage ?: getString(R.string.unknown_devices_alert))
        .setPositiveButton(R.string.resend_anyway) { _, _ -> onResend() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
