package com.syvonix.lib.applet.api.handlers;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.keyboard.DefaultImageProvider;

import j.e.a.j_2;
import j.e.a.k_2;

import m.f0.c.b;
import m.w;

class ShareImageLoader implements b<k_2, w> {
    final String imageUrl;
    final FinCallback callback;
    final DefaultImageProvider defaultImageProvider;

    ShareImageLoader(ShareAppMessageApi shareAppMessageApi, String str, FinCallback finCallback, DefaultImageProvider defaultImageProvider) {
        this.imageUrl = str;
        this.callback = finCallback;
        this.defaultImageProvider = defaultImageProvider;
    }

    @Override
    public w invoke(k_2 requestBuilder) {
        j_2<Bitmap> requestBuilder1 = requestBuilder.a();
        requestBuilder1.a(imageUrl);
        requestBuilder1.a(new ShareImageTarget(this));
        return null;
    }
}
