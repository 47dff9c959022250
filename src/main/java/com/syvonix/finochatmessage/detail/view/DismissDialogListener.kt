/*
 * A dialog button listener that closes the clicked dialog whichever button was pressed.
 */
package com.syvonix.finochatmessage.detail.view

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
