/*
 * Cancel-button callback doing nothing; the click itself closes the dialog.
 */
package com.syvonix.finochat.netdisk

import android.content.DialogInterface

internal object CancelClickHandler : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
