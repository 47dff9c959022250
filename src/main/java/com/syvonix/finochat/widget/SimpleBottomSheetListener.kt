package com.syvonix.finochat.widget

import android.view.MenuItem

import com.kennyc.bottomsheet.a
import com.kennyc.bottomsheet.b

class SimpleBottomSheetListener(
    private val onDismiss: ((sheet: a, tag: Any?, dismissEvent: Int) -> Unit)? = null,
    private val onSelect: ((sheet: a, item: MenuItem, tag: Any?) -> Unit)? = null
) : b {
    /**
     * Every callback is optional: a null lambda makes that event a no-op. onSheetShown is always
     * ignored.
     */
    override fun onSheetDismissed(sheet: a, tag: Any?, dismissEvent: Int) {
        onDismiss?.invoke(sheet, tag, dismissEvent)
    }

    override fun onSheetItemSelected(sheet: a, item: MenuItem, tag: Any?) {
        onSelect?.invoke(sheet, item, tag)
    }

    override fun onSheetShown(sheet: a, tag: Any?) {
    }
}
