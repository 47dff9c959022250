/*
 * Opens a readable stream for a uri through the content resolver and wraps it in a Resource whose
 * close logs a failure instead of throwing. openResource returns null both when the resolver gives
 * no stream and when opening throws, so callers check for null and call close on the Resource once
 * they have read it.
 */
package com.syvonix.finochat.repository.upload;

import android.content.Context;
import android.net.Uri;

import org.gallarel.androidsdk.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content a shared item points to (file:// or content://).
 */
public class ResourceUtils {
    private static final String TAG = "ResourceUtils";

    public static class Resource {
        public InputStream mContentStream;

        Resource(InputStream contentStream) {
            mContentStream = contentStream;
        }

        public void close() {
            try {
                mContentStream.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed " + e.getMessage());
            }
        }
    }

    /**
     * @return the opened content, or null when it cannot be opened
     */
    public static Resource openResource(Context context, Uri uri, String mimeType) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            return stream == null ? null : new Resource(stream);
        } catch (Exception e) {
            Log.e(TAG, "openResource failed " + uri + " : " + e.getMessage());
            return null;
        }
    }
}
