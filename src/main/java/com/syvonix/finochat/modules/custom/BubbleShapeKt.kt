/*
 * Factory functions turn colors and a side flag into bubble backgrounds built on BubbleShape. They
 * return either a single BubbleDrawable or a StateListDrawable that swaps in a darker copy when
 * pressed or selected. The two-argument overload reads host or guest colors from the theme and
 * passes them to the full overload.
 */
@file:JvmName("BubbleShapeKt")

package com.syvonix.finochat.modules.custom

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import com.syvonix.finochat.modules.custom.BubbleShape.ArrowDirection
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.utility.utils.attrColor
import org.jetbrains.anko.dip

fun bubbleDrawable(
    context: Context,
    solidColor: Int,
    strokeColor: Int,
    strokeWidth: Int,
    isRight: Boolean
): BubbleDrawable {
    val shape = BubbleShape(
        context,
        if (isRight) ArrowDirection.RIGHT else ArrowDirection.LEFT,
        solidColor, strokeColor, strokeWidth, false
    )
    return BubbleDrawable(context, shape)
}

fun bubbleStateListDrawable(
    context: Context,
    solidColor: Int,
    strokeColor: Int,
    strokeWidth: Int,
    isHost: Boolean,
    pressable: Boolean = true,
    isText: Boolean = false
): StateListDrawable {
    // Each RGB channel is scaled to 90% and truncated while alpha is kept, so white 0xFFFFFFFF
    // becomes 229 per channel, 0xFFE5E5E5.
    val darkColor = Color.argb(
        Color.alpha(solidColor),
        (Color.red(solidColor) * 0.9f).toInt(),
        (Color.green(solidColor) * 0.9f).toInt(),
        (Color.blue(solidColor) * 0.9f).toInt()
    )

    val shape = BubbleShape(
        context,
        if (isHost) ArrowDirection.RIGHT else ArrowDirection.LEFT,
        solidColor, strokeColor, strokeWidth, isText
    )

    // The dark variant is a clone with only its fill changed, so it keeps the same arrow side and
    // stroke settings.
    val darkShape = shape.clone()
    darkShape.solidColor = darkColor

    val drawable = BubbleDrawable(context, shape)
    val darkDrawable = BubbleDrawable(context, darkShape)
    val stateListDrawable = StateListDrawable()
    // StateListDrawable uses the first entry whose states match, so pressed and selected come
    // before the empty set, which matches anything and must be last as the default.
    if (pressable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), darkDrawable)
    stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), darkDrawable)
    stateListDrawable.addState(intArrayOf(), drawable)

    return stateListDrawable
}

fun bubbleStateListDrawable(
    context: Context, isHost: Boolean
): StateListDrawable {
    val solidColor: Int
    val strokeColor: Int
    // dip truncates to whole pixels, so this is 0 at density 3 and 1 at density 4.
    val strokeWidth = context.dip(0.3f)
    if (isHost) {
        solidColor = attrColor(context, R.attr.Bubble_Host_solid_color)
        strokeColor = attrColor(context, R.attr.Bubble_Host_stroke_color)
    } else {
        solidColor = attrColor(context, R.attr.Bubble_Guest_solid_color)
        strokeColor = attrColor(context, R.attr.Bubble_Guest_stroke_color)
    }
    return bubbleStateListDrawable(
        context, solidColor, strokeColor, strokeWidth, isHost
    )
}
