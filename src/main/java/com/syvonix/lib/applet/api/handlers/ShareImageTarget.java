package com.syvonix.lib.applet.api.handlers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import j.e.a.q.l.c;
import j.e.a.q.m.f_2;

import org.jetbrains.annotations.NotNull;

class ShareImageTarget extends c<Bitmap> {
    final ShareImageLoader this$0;

    ShareImageTarget(ShareImageLoader shareImageLoader) {
        this.this$0 = shareImageLoader;
    }

    @Override
    public void onResourceReady(@NotNull Bitmap resource, f_2<? super Bitmap> transition) {
        this.this$0.callback.onSuccess(resource);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        this.this$0.callback.onSuccess(this.this$0.defaultImageProvider.getDefaultImage());
    }
}
