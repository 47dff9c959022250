/*
 * Glide target that hands a loaded share image to the loader's callback and, on failure, hands
 * over the default image instead, so that callback only ever sees onSuccess.
 */
package com.syvonix.lib.applet.api.handlers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.jetbrains.annotations.NotNull;

class ShareImageTarget extends CustomTarget<Bitmap> {
    final ShareImageLoader this$0;

    ShareImageTarget(ShareImageLoader shareImageLoader) {
        this.this$0 = shareImageLoader;
    }

    @Override
    public void onResourceReady(@NotNull Bitmap resource, Transition<? super Bitmap> transition) {
        this.this$0.callback.onSuccess(resource);
    }

    /**
     * Holds no reference to the bitmap, so nothing needs releasing when Glide clears the load.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        this.this$0.callback.onSuccess(this.this$0.defaultImageProvider.getDefaultImage());
    }
}
