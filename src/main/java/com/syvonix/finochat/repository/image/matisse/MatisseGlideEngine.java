/*
 * Loads Matisse's images through Glide. Grid thumbnails are square, center-cropped bitmaps shown
 * over a placeholder. Full previews load at the requested size with high priority, either as any
 * drawable or decoded as an animated GIF.
 */
package com.syvonix.finochat.repository.image.matisse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.zhihu.matisse.engine.ImageEngine;

public class MatisseGlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context).asBitmap();
        builder.load(uri);
        builder.apply(new com.bumptech.glide.request.RequestOptions()
                .placeholder(placeholder)
                .override(resize, resize)
                .centerCrop())
                .into(imageView);
    }

    /**
     * Returns true unconditionally.
     */
    public boolean supportAnimatedGif() {
        return true;
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView,
                                 Uri uri) {
        // Loads the GIF as a Bitmap, so the grid shows one still frame, scaled and cropped to a
        // resize-by-resize square, just as loadThumbnail does.
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context).asBitmap();
        builder.load(uri);
        builder.apply(new com.bumptech.glide.request.RequestOptions()
                .placeholder(placeholder)
                .override(resize, resize)
                .centerCrop())
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Loading as Drawable leaves Glide to pick the decoder from the content, so a GIF passed
        // here can still animate; the override values are pixel sizes.
        RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(context).load(uri);

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .override(resizeX, resizeY)
                .priority(Priority.HIGH);

        builder.apply(options).into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // asGif requests GIF decoding, so this path expects the URI to point at GIF data rather
        // than falling back to a still image.
        RequestBuilder<GifDrawable> builder = com.bumptech.glide.Glide.with(context).asGif();

        builder.load(uri);

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .override(resizeX, resizeY)
                .priority(Priority.HIGH);

        builder.apply(options).into(imageView);
    }
}
