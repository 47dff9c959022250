package com.syvonix.finochat.repository.image.loader.interfaces;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Loads the images of chat messages, scaled within maxWidth x maxHeight, and their previews.
 */
public interface IChatImagesLoader {

    void loadChatMsgGif(Context context, String url, ImageView targetView, int maxWidth, int maxHeight);

    void loadChatMsgImage(Context context, String url, ImageView targetView, int maxWidth, int maxHeight);

    void loadChatPreviewImage(Context context, String url, String thumbUrl, ImageView targetView);

    /**
     * Shows the progress bar, if any, until the image is loaded or has failed.
     */
    void loadChatPreviewImage(Context context, String url, String thumbUrl, ImageView targetView, ProgressBar progressBar);

    void loadUrlImage(Context context, String url, ImageView targetView);
}
