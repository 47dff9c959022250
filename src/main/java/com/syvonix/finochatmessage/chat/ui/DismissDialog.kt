/*
 * Implements a dialog callback that only dismisses the dialog it receives.
 */
package com.syvonix.finochatmessage.chat.ui

import android.content.DialogInterface

object DismissDialog : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
