package org.gallarel.androidsdk.util;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its files.
 */
public class StorageHelper {

    /**
     * @return the directory of the app's own files on the external storage, or in the internal
     * storage when there is none; it is created if needed
     */
    public static File createFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (null == dir) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
