/*
 * Reads the EXIF orientation of an image behind a content URI and turns it into a rotation in
 * degrees; any failure or unrecognised orientation gives 0.
 */
package org.gallarel.androidsdk.util;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * Image helpers.
 */
public class ImageUtils {
    private static final String LOG_TAG = "ImageUtils";

    /**
     * @return the rotation (0, 90, 180 or 270 degrees) that the EXIF orientation of the image asks
     */
    public static int getRotationAngleForBitmap(Context context, Uri uri) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            // A resolver that returns no stream gives 0 directly; the finally block still runs but
            // has nothing to close.
            if (null == stream) {
                return 0;
            }
            int orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped. NORMAL and the mirrored orientations all
            // fall through to 0, so a flipped image is not flipped back.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getRotationAngleForBitmap failed " + e.getMessage(), e);
            return 0;
        } finally {
            // Closing in finally releases the stream on every return path, including the returns
            // inside the switch and the catch.
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getRotationAngleForBitmap close failed " + e.getMessage());
                }
            }
        }
    }
}
