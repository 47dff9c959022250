/*
 * Reacts to every media store change by reading the newest image. It reports that image through
 * onScreenShot only if the image was added no earlier than one second before registerTime, its
 * path differs from the last one reported, and its path contains a screenshot keyword. Callbacks
 * arrive on the main looper. Subclasses implement onScreenShot, and the caller registers the
 * observer and sets registerTime.
 */
package com.syvonix.finochat.components.content

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store for new images and reports those that are screenshots taken after
 * registerTime, once each.
 */
abstract class ScreenShotContentObserver(private val context: Context) :
    ContentObserver(Handler(Looper.getMainLooper())) {

    /**
     * When the observer was registered, in milliseconds: older images are not reported.
     */
    var registerTime = 0L

    /**
     * One new image can trigger several onChange calls; remembering the last path stops it from
     * being reported twice.
     */
    private var lastPath: String? = null

    abstract fun onScreenShot(path: String, fileName: String)

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        try {
            // Runs on the main thread, because the observer's handler uses the main looper.
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED
                ),
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    // Leaves onChange when the store has no images; use still closes the cursor.
                    return
                }
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) ?: return
                val fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)) ?: ""
                // DATE_ADDED is in seconds, so it is scaled to milliseconds to compare with
                // registerTime: 5 s becomes 5000 ms.
                val dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)) * 1000
                // The one-second slack covers DATE_ADDED being cut to whole seconds. With
                // registerTime 10500 ms, an image added at second 10 gives 10000, which is at
                // least 9500, so it passes.
                if (dateAdded >= registerTime - 1000 && path != lastPath && isScreenShot(path)) {
                    lastPath = path
                    onScreenShot(path, fileName)
                }
            }
        } catch (e: Exception) {
            // Without read permission the media store can't be queried: nothing is reported.
            e.printStackTrace()
        }
    }

    private fun isScreenShot(path: String): Boolean {
        // Lower-cased so that names such as "Screenshot_x.png" match the keywords.
        val lower = path.toLowerCase()
        return KEYWORDS.any { lower.contains(it) }
    }

    companion object {
        /**
         * Matched as substrings of the whole path, so a directory name containing a keyword is
         * enough.
         */
        private val KEYWORDS = listOf("screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture",
            "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap", "screen-cap",
            "screen cap", "截屏", "截图")
    }
}
