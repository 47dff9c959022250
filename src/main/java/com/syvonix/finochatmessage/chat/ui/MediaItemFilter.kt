/*
 * Predicate that passes a media item only if it is not MEDIA_ITEM_OBJ, the value returned when no
 * image is found. Its data path must also be absent from recentNoticedImages, so each image is
 * offered once.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.components.content.MEDIA_ITEM_OBJ
import com.syvonix.finochat.components.content.MediaItem
import com.syvonix.finochat.components.content.recentNoticedImages

import io.reactivex.functions.Predicate

internal object MediaItemFilter : Predicate<MediaItem> {
    override fun test(it: MediaItem): Boolean {
        return it != MEDIA_ITEM_OBJ && !recentNoticedImages.contains(it.data)
    }
}
