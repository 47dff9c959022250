package org.gallarel.androidsdk.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content behind a uri (file:// or content://).
 */
public class ResourceUtils {
    private static final String LOG_TAG = "ResourceUtils";

    /**
     * An opened content: its stream and mime type.
     */
    public static class Resource {
        public InputStream mContentStream;
        public String mMimeType;

        public Resource(InputStream contentStream, String mimeType) {
            mContentStream = contentStream;
            mMimeType = mimeType;
        }

        public void close() {
            try {
                mContentStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Resource.close failed " + e.getMessage(), e);
            }
        }
    }

    /**
     * @param mimeType the mime type of the content, or null to ask the content resolver
     * @return the opened content, or null when it cannot be opened
     */
    public static Resource openResource(Context context, Uri uri, String mimeType) {
        try {
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = context.getContentResolver().getType(uri);
            }
            InputStream stream = context.getContentResolver().openInputStream(uri);
            return null == stream ? null : new Resource(stream, mimeType);
        } catch (Exception e) {
            Log.e(LOG_TAG, "openResource failed " + uri + " : " + e.getMessage(), e);
            return null;
        }
    }
}
