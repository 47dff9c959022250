// Stand-in for Matisse (com.zhihu.android:matisse, com.zhihu.matisse.filter.Filter), which no registry serves.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

/**
 * Decides whether an item of the constrained types may be chosen.
 */
public abstract class Filter {

    protected abstract Set<MimeType> constraintTypes();

    /**
     * Null when the item may be chosen, otherwise why not.
     */
    public abstract IncapableCause filter(Context context, Item item);

    protected boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            if (type.toString().equals(item.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
