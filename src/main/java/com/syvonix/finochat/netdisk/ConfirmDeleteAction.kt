/*
 * Asks the user to confirm deleting one space file and carries everything the delete needs.
 * Invoking it shows an alert whose buttons come from DeleteDialogBuilder, and
 * PositiveDeleteHandler later reads these fields to carry out the removal.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.netdisk.adapter.FilesAdapter
import org.jetbrains.anko.alert

internal class ConfirmDeleteAction(
    val activity: Activity,
    val type: SpaceType,
    val file: SpaceFile,
    val filesAdapter: FilesAdapter?,
    val shouldRefresh: Boolean,
    val onDelete: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val dialog = activity.alert(activity.getString(R.string.confirm_delete), null, DeleteDialogBuilder(this)).show() as AlertDialog
        // The button exists only once show() has built the dialog, so recolouring must follow that
        // call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }
}
