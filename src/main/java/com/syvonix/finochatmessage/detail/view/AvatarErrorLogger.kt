/*
 * Logs failures from viewing an avatar at error level under the RoomDetailActivity tag.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

object AvatarErrorLogger : Consumer<Throwable> {
	override fun accept(throwable: Throwable) {
		Log.e("RoomDetailActivity", "viewAvatar", throwable)
	}
}
