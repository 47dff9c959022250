/*
 * Starts a Glide load only while an activity context is neither finishing nor destroyed; any other
 * context always loads.
 */
@file:JvmName("GlideKt")

package com.syvonix.lib.applet.core.ext

import android.app.Activity
import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

internal fun Context.glideSafelyLoad(load: RequestManager.() -> Unit) {
    if (this is Activity) {
        if (!this.isFinishing && !this.isDestroyed) {
            Glide.with(this).load()
        }
    } else {
        Glide.with(this).load()
    }
}

@JvmName("safelyLoad") internal fun Activity.glideSafelyLoad(load: RequestManager.() -> Unit, isDestroyed: (() -> Unit)? = null) {
    if (!this.isFinishing && !this.isDestroyed) {
        Glide.with(this).load()
    } else {
        // The Activity overload calls the optional callback when it skips the load.
        isDestroyed?.invoke()
    }
}
