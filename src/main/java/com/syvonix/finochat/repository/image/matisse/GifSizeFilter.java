package com.syvonix.finochat.repository.image.matisse;

import android.content.Context;
import android.graphics.Point;

import com.syvonix.finochat.sdkcommon.R;

import j.s.a.b;
import j.s.a.m.a;
import j.s.a.n.a.c;
import j.s.a.n.a.d;

import java.util.HashSet;
import java.util.Set;

/**
 * Rejects GIF items that are smaller than the minimum width or height, or whose size exceeds the
 * byte limit. All limits are fixed at construction.
 */
public class GifSizeFilter extends a {

    private int mMinWidth;
    private int mMinHeight;
    private int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSizeInBytes;
    }

    @Override
    public Set<b> constraintTypes() {
        return new HashSet<b>() {
            {
                add(b.GIF);
            }
        };
    }

    @Override
    public c filter(Context context, d item) {
        // Items outside the GIF constraint pass through unfiltered. A null result means the item
        // is accepted.
        if (!needFiltering(context, item)) {
            return null;
        }

        Point size = j.s.a.n.d.d.a(context.getContentResolver(), item.a());
        // The bounds are inclusive, so an item exactly at the minimum width or height, or exactly
        // at the byte limit, passes.
        if (size.x < mMinWidth || size.y < mMinHeight || item.d > mMaxSize) {
            return new c(1, context.getString(R.string.error_gif,
                                              mMinWidth,
                                              String.valueOf(j.s.a.n.d.d.a(mMaxSize))));
        }
        return null;
    }
}
