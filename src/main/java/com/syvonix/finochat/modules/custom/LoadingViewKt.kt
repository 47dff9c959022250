/*
 * Builds a loading dialog with a 100dp LoadingView centred in a full-size FrameLayout, and removes
 * the window background so only the view's own drawable shows. The dialog is returned without
 * being shown, and toggleVisibility shows or dismisses it.
 */
@file:JvmName("LoadingViewKt")

package com.syvonix.finochat.modules.custom

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.finochat.sdkcommon.R
import org.jetbrains.anko.dip

fun Context.loadingDialog(msg: String = ""): Dialog {
    val dialog = Dialog(this)
    val loadingView = LoadingView(this).apply {
        setMessage(msg)
        setBackgroundResource(R.drawable.fc_util_shape_dialog_loading)
    }

    val contentView = FrameLayout(dialog.context)
    FrameLayout.LayoutParams(
        dip(100),
        dip(100)
    ).apply {
        gravity = Gravity.CENTER
        contentView.addView(loadingView, this)
    }
    dialog.setContentView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    dialog.window?.setBackgroundDrawable(null)
    // A back press cancels the dialog, but taps outside the centred box do not.
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(false)

    return dialog
}

fun Dialog.toggleVisibility(visible: Boolean) {
    if (visible) {
        show()
    } else {
        dismiss()
    }
}
