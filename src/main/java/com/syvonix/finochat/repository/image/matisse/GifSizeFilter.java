/*
 * Rejects GIFs in the Matisse picker that are narrower or shorter than a minimum or larger than a
 * byte limit, and shows a dialog for them. constraintTypes limits the filter to GIF, and filter
 * compares the decoded image bounds and the item's byte size against the three limits given to the
 * constructor.
 */
package com.syvonix.finochat.repository.image.matisse;

import android.content.Context;
import android.graphics.Point;

import com.syvonix.finochat.sdkcommon.R;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.HashSet;
import java.util.Set;

public class GifSizeFilter extends Filter {

    private int mMinWidth;
    private int mMinHeight;
    private int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSizeInBytes;
    }

    @Override
    public Set<MimeType> constraintTypes() {
        return new HashSet<MimeType>() {
            {
                add(MimeType.GIF);
            }
        };
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        if (!needFiltering(context, item)) {
            return null;
        }

        Point size = com.zhihu.matisse.internal.utils.PhotoMetadataUtils.getBitmapBound(context.getContentResolver(), item.getContentUri());
        // Failing any one check rejects the item: with minimums of 320×320, a 400×300 GIF fails on
        // height. The message shows only the minimum width and the byte limit converted to
        // megabytes.
        if (size.x < mMinWidth || size.y < mMinHeight || item.size > mMaxSize) {
            return new IncapableCause(IncapableCause.DIALOG, context.getString(R.string.error_gif,
                                              mMinWidth,
                                              String.valueOf(com.zhihu.matisse.internal.utils.PhotoMetadataUtils.getSizeInMB(mMaxSize))));
        }
        return null;
    }
}
