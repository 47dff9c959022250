/*
 * Function object that dismisses whichever dialog it is handed.
 */
package com.syvonix.finochatmessage.chat.ui

import android.content.DialogInterface

internal object DismissDialogAction : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        it.dismiss()
    }
}
