// Stand-in for Matisse (com.zhihu.android:matisse, com.zhihu.matisse.internal.entity.SelectionSpec),
// which no registry serves.
package com.zhihu.matisse.internal.entity;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;

import java.util.List;
import java.util.Set;

/**
 * The options of the current pick, shared by the picker and its screens.
 */
public final class SelectionSpec {

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public boolean showSingleMediaType;
    public int themeId;
    public int orientation;
    public boolean countable;
    public int maxSelectable;
    public int maxImageSelectable;
    public int maxVideoSelectable;
    public List<Filter> filters;
    public boolean capture;
    public int gridExpectedSize;
    public float thumbnailScale;
    public ImageEngine imageEngine;
    public boolean hasInited;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }

    public static SelectionSpec getCleanInstance() {
        INSTANCE.reset();
        return INSTANCE;
    }

    private void reset() {
        mimeTypeSet = null;
        showSingleMediaType = false;
        // Matisse resets this to its own theme. Here it is 0, which SelectedPreviewActivity takes
        // as keeping the activity's default theme.
        themeId = 0;
        orientation = 0;
        countable = false;
        maxSelectable = 1;
        maxImageSelectable = 0;
        maxVideoSelectable = 0;
        filters = null;
        capture = false;
        gridExpectedSize = 0;
        thumbnailScale = 0.5f;
        // Matisse resets this to a Glide-based engine. Here it is null, so the preview shows no
        // picture until an engine is set.
        imageEngine = null;
        hasInited = true;
    }
}
