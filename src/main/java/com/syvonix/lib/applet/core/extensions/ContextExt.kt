/*
 * Extension functions for the display's width and height in pixels, read from the resources'
 * display metrics.
 */
package com.syvonix.lib.applet.core.extensions

import android.content.Context

fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels

fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels
