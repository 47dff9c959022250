/*
 * Logs failures from refreshing the favourite switch at error level under the RoomDetailActivity
 * tag.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

object FavouriteRefreshErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("RoomDetailActivity", "refreshFavouriteSwitch", e)
    }
}
