/*
 * SimpleBottomSheetListener adapts BottomSheetListener to optional lambdas. Dismiss and
 * item-select events are passed through with their arguments when a lambda is given, and are
 * otherwise ignored. Shown events are always ignored.
 */
package com.syvonix.finochat.widget

import android.view.MenuItem

import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener

class SimpleBottomSheetListener(
    private val onDismiss: ((sheet: BottomSheet, tag: Any?, dismissEvent: Int) -> Unit)? = null,
    private val onSelect: ((sheet: BottomSheet, item: MenuItem, tag: Any?) -> Unit)? = null
) : BottomSheetListener {
    override fun onSheetDismissed(sheet: BottomSheet, tag: Any?, dismissEvent: Int) {
        onDismiss?.invoke(sheet, tag, dismissEvent)
    }

    override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem, tag: Any?) {
        onSelect?.invoke(sheet, item, tag)
    }

    override fun onSheetShown(sheet: BottomSheet, tag: Any?) {
    }
}
