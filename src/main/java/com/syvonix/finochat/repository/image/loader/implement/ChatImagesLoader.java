package com.syvonix.finochat.repository.image.loader.implement;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.syvonix.finochat.repository.image.loader.ImageOptions;
import com.syvonix.finochat.repository.image.loader.interfaces.IChatImagesLoader;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class ChatImagesLoader implements IChatImagesLoader {
    /**
     * Cross-fade transition shared by every preview request, so the bitmap fades in over the
     * placeholder or thumbnail.
     */
    private static BitmapTransitionOptions mOptions =
            BitmapTransitionOptions.withCrossFade();

    @Override
    public void loadChatMsgGif(Context context, String url, ImageView targetView,
                               int maxWidth, int maxHeight) {
        // chatMsgOptions has auto-clone enabled, so override() returns a copy and per-call sizes
        // do not leak into other loads.
        RequestOptions options = ImageOptions.chatMsgOptions
                .override(maxWidth, maxHeight);
        // A null URL also takes the GlideUriCache branch.
        Object model = (url != null && url.startsWith("file://")) ? url
                : new GlideUriCache(url, false, null,
                maxWidth, maxHeight);
        RequestBuilder<GifDrawable> builder = com.bumptech.glide.Glide.with(context).asGif();
        builder.load(model);
        builder.apply(options).into(targetView);
    }

    @Override
    public void loadChatMsgImage(Context context, String url, ImageView targetView,
                                 int maxWidth, int maxHeight) {
        RequestOptions options = ImageOptions.chatMsgOptions
                .override(maxWidth, maxHeight);
        Object model = (url != null && url.startsWith("file://")) ? url
                : new GlideUriCache(url, true, null,
                maxWidth, maxHeight);
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context).asBitmap();
        builder.load(model);
        // DiskCacheStrategy.ALL keeps both the downloaded data and the resized bitmap on disk, so
        // a later load of the same model and size can skip both download and decode.
        builder.apply(options)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(targetView);
    }

    @Override
    public void loadChatPreviewImage(Context context, String url, String thumbUrl,
                                     ImageView targetView) {
        // Delegates with a null progress bar; every progress-bar step below is skipped on null.
        loadChatPreviewImage(context, url, thumbUrl, targetView, null);
    }

    @Override
    public void loadChatPreviewImage(Context context, String url, String thumbUrl,
                                     final ImageView targetView, final ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context).asBitmap();
        builder.load(new GlideUriCache(url, true, null));
        RequestBuilder<Bitmap> request = builder.apply(ImageOptions.chatPreviewOptions);
        // Both callbacks hide the progress bar and return false, so Glide still puts the bitmap or
        // the error drawable on the target itself.
        request.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Bitmap> target, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
        request.transition(mOptions);

        // Load the thumbnail URL first if it exists
        if (thumbUrl != null) {
            // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL value. When a thumbnail is given,
            // the full image is decoded at its original size instead of 50 by 50 pixels, and the
            // thumbnail shows until it arrives.
            request = request.apply(ImageOptions.chatPreviewOptions
                    .override(Integer.MIN_VALUE));
            RequestBuilder<Bitmap> loadThumb =
                    com.bumptech.glide.Glide.with(context).asBitmap();
            loadThumb.load(thumbUrl);
            request.thumbnail(loadThumb);
        }
        request.into(targetView);
    }

    @Override
    public void loadUrlImage(Context context, String url, ImageView targetView) {
        // A plain load with the URL thumbnail set, with no size cap and no custom model.
        com.bumptech.glide.Glide.with(context).load(url).apply(ImageOptions.urlThumbnailOptions).into(targetView);
    }
}
