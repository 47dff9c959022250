// Stand-in for kennyc BottomSheet 2.4.1 (com.kennyc:bottomsheet, served by no registry): the callbacks of a
// BottomSheet. The tag argument is always null here: no caller gives the sheet a tag.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {

    void onSheetShown(BottomSheet bottomSheet, Object tag);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item, Object tag);

    void onSheetDismissed(BottomSheet bottomSheet, Object tag, int dismissEvent);
}
