/*
 * Glide request step for a network share image: given a RequestManager, it loads the URL as a
 * bitmap into a ShareImageTarget, which reports back through the callback stored here.
 */
package com.syvonix.lib.applet.api.handlers;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.keyboard.DefaultImageProvider;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class ShareImageLoader implements Function1<RequestManager, Unit> {
    final String imageUrl;
    final FinCallback callback;
    final DefaultImageProvider defaultImageProvider;

    ShareImageLoader(ShareAppMessageApi shareAppMessageApi, String str, FinCallback finCallback, DefaultImageProvider defaultImageProvider) {
        this.imageUrl = str;
        this.callback = finCallback;
        this.defaultImageProvider = defaultImageProvider;
    }

    @Override
    public Unit invoke(RequestManager requestBuilder) {
        // asBitmap makes the target receive a decoded Bitmap rather than a Drawable.
        RequestBuilder<Bitmap> requestBuilder1 = requestBuilder.asBitmap();
        requestBuilder1.load(imageUrl);
        requestBuilder1.into(new ShareImageTarget(this));
        return null;
    }
}
