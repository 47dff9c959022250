package com.syvonix.finochat.repository.image.loader.implement;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.a;
import com.bumptech.glide.load.n.q_2;
import com.bumptech.glide.load.p.c.f_2;
import com.bumptech.glide.load.p.g.c;
import com.syvonix.finochat.repository.image.loader.ImageOptions;
import com.syvonix.finochat.repository.image.loader.interfaces.IChatImagesLoader;

import j.e.a.j_2;
import j.e.a.q.g_2;
import j.e.a.q.h_2;
import j.e.a.q.l.i_2;

/**
 * Every load here takes its starting options from ImageOptions rather than building its own.
 */
public class ChatImagesLoader implements IChatImagesLoader {
    /**
     * Created once and shared by every preview request.
     */
    private static f_2 mOptions =
            f_2.c();

    @Override
    public void loadChatMsgGif(Context context, String url, ImageView targetView,
                               int maxWidth, int maxHeight) {
        h_2 options = ImageOptions.chatMsgOptions
                .a(maxWidth, maxHeight);
        Object model = (url != null && url.startsWith("file://")) ? url
                : new GlideUriCache(url, false, null,
                maxWidth, maxHeight);
        // The GIF path passes false to GlideUriCache, while the still-image paths pass true.
        j_2<c> builder = j.e.a.c.e(context).d();
        builder.a(model);
        builder.a(options).a(targetView);
    }

    @Override
    public void loadChatMsgImage(Context context, String url, ImageView targetView,
                                 int maxWidth, int maxHeight) {
        h_2 options = ImageOptions.chatMsgOptions
                .a(maxWidth, maxHeight);
        Object model = (url != null && url.startsWith("file://")) ? url
                : new GlideUriCache(url, true, null,
                maxWidth, maxHeight);
        j_2<Bitmap> builder = j.e.a.c.e(context).a();
        builder.a(model);
        builder.a(options)
                .a(com.bumptech.glide.load.n.j_2.a_4).a(targetView);
    }

    @Override
    public void loadChatPreviewImage(Context context, String url, String thumbUrl,
                                     ImageView targetView) {
        loadChatPreviewImage(context, url, thumbUrl, targetView, null);
    }

    @Override
    public void loadChatPreviewImage(Context context, String url, String thumbUrl,
                                     final ImageView targetView, final ProgressBar progressBar) {
        // The bar is shown before the request starts. The listener hides it on either success or
        // failure.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        j_2<Bitmap> builder = j.e.a.c.e(context).a();
        builder.a((Object) new GlideUriCache(url, true, null));
        j_2<Bitmap> request = builder.a(ImageOptions.chatPreviewOptions);
        request.b(new g_2<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(q_2 e, Object model,
                                                i_2<Bitmap> target, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   i_2<Bitmap> target, a dataSource, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
        request.a(mOptions);

        // Load the thumbnail URL first if it exists
        if (thumbUrl != null) {
            request = request.a((h_2) ImageOptions.chatPreviewOptions
                    .d(Integer.MIN_VALUE));
            j_2<Bitmap> loadThumb =
                    j.e.a.c.e(context).a();
            loadThumb.a(thumbUrl);
            request.a(loadThumb);
        }
        // The target is set last, so every option and the listener above are in place first.
        request.a(targetView);
    }

    @Override
    public void loadUrlImage(Context context, String url, ImageView targetView) {
        j.e.a.c.e(context).a(url).a(ImageOptions.urlThumbnailOptions).a(targetView);
    }
}
