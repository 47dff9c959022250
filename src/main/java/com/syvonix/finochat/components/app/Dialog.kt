package com.syvonix.finochat.components.app

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Shows a text in a dialog that the user only acknowledges.
 */
fun showTipDialog(context: Context, message: CharSequence) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
