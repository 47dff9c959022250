/*
 * Watches external image storage for the life of an activity and passes each screenshot's path and
 * file name to the caller's block.
 */
package com.syvonix.finochat.components.content

import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity

/**
 * onScreenShot from ScreenShotContentObserver
 */
fun AppCompatActivity.onScreenShot(block: (String, String) -> Unit) {
    val contentObserver = object : ScreenShotContentObserver(this@onScreenShot) {
        override fun onScreenShot(path: String, fileName: String) {
            block(path, fileName)
        }
    }

    lifecycle.addObserver(object : MyLifeCycleObserver {
        override fun onCreate() {
            // The time is set before registering, so it is already in place when the first change
            // callback arrives.
            contentObserver.registerTime = System.currentTimeMillis()
            // Passing true also reports changes to URIs below the images collection.
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                contentObserver)
        }

        // Undoes the registration made in onCreate so the observer does not outlive the activity.
        override fun onDestroy() {
            contentResolver.unregisterContentObserver(contentObserver)
        }
    })
}
