package com.syvonix.finochat.finocontacts.contact.tags.advanced.model;

import android.view.View;

import com.syvonix.finochat.model.tags.TagResult;
import com.syvonix.finochat.model.tags.TagUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implemented by the advanced-filter screen for its tag lists: the selecting mode (0 when not
 * selecting), the tags marked for overlay or removal with their views, and the number of users.
 */
public interface AdvancedFilterCallback {
    int getMode();

    HashMap<TagResult, View> getOverlayData();

    HashMap<TagResult, View> getRemovalData();

    int getCount();

    void onSelected(TagResult result);

    void toPreview(ArrayList<TagUser> list, String tag);
}
