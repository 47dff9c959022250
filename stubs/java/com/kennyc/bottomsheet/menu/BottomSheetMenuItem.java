// Stand-in for kennyc BottomSheet 2.4.1 (com.kennyc:bottomsheet, served by no registry): a menu item with an id,
// a title and an optional icon, built on appcompat's ActionMenuItem.
package com.kennyc.bottomsheet.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.menu.ActionMenuItem;

public class BottomSheetMenuItem extends ActionMenuItem {

    public BottomSheetMenuItem(Context context, int id, CharSequence title, int icon) {
        super(context, 0, id, 0, 0, title);
        if (icon != 0) setIcon(icon);
    }

    public BottomSheetMenuItem(Context context, int id, CharSequence title, Drawable icon) {
        super(context, 0, id, 0, 0, title);
        setIcon(icon);
    }
}
