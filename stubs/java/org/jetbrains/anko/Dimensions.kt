// Stand-in for Anko commons 0.10.8 (org.jetbrains.anko:anko-commons, served by no registry): Dimensions.kt,
// the dip/sp conversions by display density that the app calls (Java callers use the file class DimensionsKt).
package org.jetbrains.anko

import android.content.Context
import android.view.View

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()

fun View.dip(value: Int): Int = context.dip(value)

fun View.dip(value: Float): Int = context.dip(value)
