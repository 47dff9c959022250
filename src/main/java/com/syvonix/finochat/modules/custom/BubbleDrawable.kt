/*
 * A ShapeDrawable drawing the given BubbleShape, padded 12dp horizontally and 10dp vertically.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import org.jetbrains.anko.dip

class BubbleDrawable(context: Context, shape: BubbleShape): ShapeDrawable(shape) {

    init {
        val pad = context.dip(12)
        setPadding(pad, context.dip(10), pad, context.dip(10))
    }

}
