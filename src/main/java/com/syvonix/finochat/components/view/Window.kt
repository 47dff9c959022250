/*
 * Lays a full-screen view of the given colour over the activity in a panel window tied to the
 * token; the returned view is what removes it through the window manager.
 */
package com.syvonix.finochat.components.view

import android.app.Activity
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

fun Activity.addMask(token: IBinder, color: Int): View {
    val attrs = WindowManager.LayoutParams()
    attrs.width = ViewGroup.LayoutParams.MATCH_PARENT
    attrs.height = ViewGroup.LayoutParams.MATCH_PARENT
    // TRANSLUCENT lets a colour with alpha show the activity beneath.
    attrs.format = PixelFormat.TRANSLUCENT
    attrs.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
    attrs.token = token

    val view = View(this)
    view.setBackgroundColor(color)
    view.fitsSystemWindows = false
    windowManager.addView(view, attrs)
    return view
}
