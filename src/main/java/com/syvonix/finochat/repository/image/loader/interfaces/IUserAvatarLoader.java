package com.syvonix.finochat.repository.image.loader.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * User avatar loading. getUrl's format picks the size: 0 for 100 px, 1 for 300 px, any other for
 * 800 px; isRound picks the round variant.
 */
public interface IUserAvatarLoader {

    String getUrl(String userId);

    String getUrl(String userId, int format);

    void loadByUserId(Context context, String userId, ImageView imageView);

    void loadByUserId(Context context, String userId, ImageView imageView, boolean isRound);

    void loadByUrl(Context context, String url, ImageView imageView);

    void loadByUrl(Context context, String userId, String url, ImageView view);

    <T> void loadObject(Context context, T model, ImageView view, boolean isRound);

    void loadFile(Context context, File file, ImageView view, boolean isRound);

    boolean isValidContext(Context context);

    /**
     * Blocks the calling thread until the bitmap is loaded.
     */
    Bitmap getBitmapSync(Context context, String url, int size) throws ExecutionException, InterruptedException;

    /**
     * Blocks the calling thread until the bitmap is loaded.
     */
    Bitmap getUserBitmap(Context context, String userId, int size, boolean round) throws ExecutionException, InterruptedException;
}
