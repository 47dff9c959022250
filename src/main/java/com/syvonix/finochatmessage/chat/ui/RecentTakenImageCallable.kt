/*
 * Asks the content resolver's recentTakenImages with 60000L and 1 and returns the first item. An
 * empty result becomes MEDIA_ITEM_OBJ, because fromCallable rejects a null value.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.components.content.MEDIA_ITEM_OBJ
import com.syvonix.finochat.components.content.MediaItem
import com.syvonix.finochat.components.content.recentTakenImages

import java.util.concurrent.Callable

internal class RecentTakenImageCallable(private val listener: FuncChangeListener) : Callable<MediaItem> {
    override fun call(): MediaItem {
        return listener.activity.contentResolver.recentTakenImages(60000L, 1).let {
            if (it.isNotEmpty()) it else null
        }?.get(0) ?: MEDIA_ITEM_OBJ
    }
}
