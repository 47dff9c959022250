package com.syvonix.finochat.components.recyclerview

import android.content.Context
import androidx.core.content.b
import androidx.recyclerview.widget.i_2
import com.syvonix.finochat.components.graphics.dividerDrawable
import com.syvonix.finochat.sdkcommon.R
import org.jetbrains.anko.dip

/**
 * The defaults are a half-dip line in divider_color with a 10-dip margin. All three values go to
 * dividerDrawable.
 */
fun dividerItemDecoration(context: Context,
                          size: Int = context.dip(0.5f),
                          color: Int = b.a(context, R.color.divider_color),
                          margin: Int = context.dip(10)): i_2 {
    // 1 = vertical orientation
    return i_2(context, 1).apply {
        a(dividerDrawable(size, color, margin))
    }
}
