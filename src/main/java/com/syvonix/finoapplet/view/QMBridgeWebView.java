/*
 * Cuts the text-selection action mode of a JsBridge web view down to Copy and, when present,
 * Search, with titles in the device language. Both startActionMode overrides pass the mode the
 * superclass creates through resolveMode before returning it.
 */
package com.syvonix.finoapplet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.github.lzyzsd.jsbridge.BridgeWebView;

public class QMBridgeWebView extends BridgeWebView {

    private Context mContext;

    public QMBridgeWebView(Context context) {
        super(context);
        mContext = context;
    }

    public QMBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public QMBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return resolveMode(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return resolveMode(super.startActionMode(callback, type));
    }

    /**
     * Removes one non-Copy item per pass and then rescans from index 0, because removal shifts
     * later indexes. It stops when a pass removes nothing or only one item is left. A Search item
     * is recorded before it is removed so it can be added back at the end. A null mode is returned
     * unchanged.
     */
    public ActionMode resolveMode(ActionMode mode) {
        if (mode == null) return mode;
        Menu menu = mode.getMenu();
        Boolean flag = true;
        MenuItem search = null;
        while (menu.size() > 1 && flag) {
            flag = false;
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().equals("搜索") || item.getTitle().toString().toUpperCase().equals("SEARCH")) {
                    search = item;
                }
                if (!(item.getTitle().equals("复制") || item.getTitle().toString().toUpperCase().equals("COPY"))) {
                    menu.removeItem(item.getItemId());
                    flag = true;
                    break;
                }
            }
        }
        // Languages ending in "zh" get the Chinese titles and all others get English. The first
        // remaining item is retitled as Copy whatever it was.
        if (mContext.getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            menu.getItem(0).setTitle("复制");
            if (search != null) search.setTitle("搜索");
        } else {
            menu.getItem(0).setTitle("Copy");
            if (search != null) search.setTitle("Search");
        }
        if (search != null) {
            // Adds Search back with its saved group, id, order and title, then copies its intent
            // onto the last menu item.
            menu.add(search.getGroupId(), search.getItemId(), search.getOrder(), search.getTitle());
            menu.getItem(menu.size() - 1).setIntent(search.getIntent());
        }
        return mode;
    }
}
