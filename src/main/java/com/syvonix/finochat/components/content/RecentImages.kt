package com.syvonix.finochat.components.content

import android.content.ContentResolver
import android.provider.MediaStore

/**
 * Stands for "no image" where a non-null MediaItem is needed.
 */
val MEDIA_ITEM_OBJ = MediaItem(-1L, "", 0L, "", 0L)

/**
 * The paths of the images already offered to the user (for quick sending), so each is offered once.
 */
val recentNoticedImages: MutableSet<String> = HashSet()

/**
 * The images added to the media store within the last `within` milliseconds, newest first, at most
 * limit of them. Without read permission the list is empty.
 */
fun ContentResolver.recentTakenImages(within: Long, limit: Int): List<MediaItem> {
    val images = ArrayList<MediaItem>()
    val since = (System.currentTimeMillis() - within) / 1000
    try {
        query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN
            ),
            MediaStore.Images.Media.DATE_ADDED + " >= ?",
            arrayOf(since.toString()),
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (images.size < limit && cursor.moveToNext()) {
                images.add(
                    MediaItem(
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)) ?: "",
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) ?: "",
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN))
                    )
                )
            }
        }
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
    return images
}
