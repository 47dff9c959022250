package com.syvonix.finochat.components.recyclerview

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.syvonix.finochat.components.graphics.dividerDrawable
import com.syvonix.finochat.sdkcommon.R
import org.jetbrains.anko.dip

/**
 * The defaults are a half-dip line in divider_color with a 10-dip margin. All three values go to
 * dividerDrawable.
 */
fun dividerItemDecoration(context: Context,
                          size: Int = context.dip(0.5f),
                          color: Int = ContextCompat.getColor(context, R.color.divider_color),
                          margin: Int = context.dip(10)): DividerItemDecoration {
    // 1 = vertical orientation
    return DividerItemDecoration(context, 1).apply {
        setDrawable(dividerDrawable(size, color, margin))
    }
}

fun dividerItemDecoration(context: Context, marginStart: Int): DividerItemDecoration =
    dividerItemDecoration(context, margin = marginStart)

fun Context.dividerItemDecoration(paddingLeft: Int = dip(10)): DividerItemDecoration =
    dividerItemDecoration(this, margin = paddingLeft)
