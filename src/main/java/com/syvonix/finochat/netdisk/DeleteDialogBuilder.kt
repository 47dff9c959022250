/*
 * Fills the confirmation alert with a Delete button and a Cancel button for one pending delete.
 */
package com.syvonix.finochat.netdisk

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class DeleteDialogBuilder(private val action: ConfirmDeleteAction) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Delete hands the same action to PositiveDeleteHandler, which performs the removal.
        builder.positiveButton(action.activity.getString(R.string.delete), PositiveDeleteHandler(action))
        builder.negativeButton(R.string.cancel, CancelClickHandler)
    }
}
