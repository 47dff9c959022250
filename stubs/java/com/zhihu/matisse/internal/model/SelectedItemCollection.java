// Stand-in for Matisse (com.zhihu.android:matisse, com.zhihu.matisse.internal.model.SelectedItemCollection),
// which no registry serves.
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The chosen items, kept in a Bundle between the picker's screens.
 */
public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";

    private Set<Item> mItems;

    public SelectedItemCollection(Context context) {
    }

    public void onCreate(Bundle bundle) {
        mItems = new LinkedHashSet<>();
        if (bundle != null) {
            List<Item> saved = bundle.getParcelableArrayList(STATE_SELECTION);
            if (saved != null) {
                mItems.addAll(saved);
            }
        }
    }

    public Bundle getDataWithBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(STATE_SELECTION, new ArrayList<>(mItems));
        return bundle;
    }

    /**
     * Adds with no check on mixing images and videos, unlike Matisse, which throws when the new
     * item's type conflicts with those already chosen.
     */
    public boolean add(Item item) {
        return mItems.add(item);
    }

    public List<Item> asList() {
        return new ArrayList<>(mItems);
    }

    public List<Uri> asListOfUri() {
        List<Uri> uris = new ArrayList<>();
        for (Item item : mItems) {
            uris.add(item.getContentUri());
        }
        return uris;
    }
}
