package com.syvonix.finochat.netdisk

import android.view.MenuItem
import com.kennyc.bottomsheet.BottomSheet

internal class OptionMenuItemListener(private val options: List<Pair<Int, () -> Any>>) : (BottomSheet, MenuItem, Any?) -> Unit {
    // Runs the action bound to the tapped menu item
    override fun invoke(sheet: BottomSheet, item: MenuItem, data: Any?) {
        // The item id is used as the list index, so menu item ids must be 0..n-1 in the same order
        // as options; any other id throws IndexOutOfBoundsException.
        options[item.itemId].second.invoke()
    }
}
