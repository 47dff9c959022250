package com.syvonix.finochat.repository.image.matisse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.p.g.c;

import j.e.a.h_2;
import j.e.a.j_2;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Matisse image engine backed by Glide. Each call starts its own request bound to the given
 * context.
 */
public class MatisseGlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // The builder is typed to Bitmap, so a thumbnail is a single still frame even for an
        // animated source.
        j_2<Bitmap> builder = j.e.a.c.e(context).a();
        builder.a(uri);
        // The same value is used for both dimensions, giving a square target, for example 200 by
        // 200 for a resize of 200.
        builder.a(new j.e.a.q.h_2()
                .b(placeholder)
                .a(resize, resize)
                .b())
                .a(imageView);
    }

    /**
     * Reports animated GIF support, so the picker routes GIFs through loadGifImage.
     */
    public boolean supportAnimatedGif() {
        return true;
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView,
                                 Uri uri) {
        // This is identical to loadThumbnail, so GIF thumbnails are also still Bitmaps.
        j_2<Bitmap> builder = j.e.a.c.e(context).a();
        builder.a(uri);
        builder.a(new j.e.a.q.h_2()
                .b(placeholder)
                .a(resize, resize)
                .b())
                .a(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        j_2<Drawable> builder = j.e.a.c.e(context).a(uri);

        j.e.a.q.h_2 options = new j.e.a.q.h_2()
                .a(resizeX, resizeY)
                .a(h_2.HIGH);

        builder.a(options).a(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Unlike loadImage, this builder is not typed to Drawable, so the GIF is loaded through a
        // separate request type.
        j_2<c> builder = j.e.a.c.e(context).d();

        builder.a(uri);

        j.e.a.q.h_2 options = new j.e.a.q.h_2()
                .a(resizeX, resizeY)
                .a(h_2.HIGH);

        builder.a(options).a(imageView);
    }
}
