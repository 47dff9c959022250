/*
 * Logs failures from refreshing member avatars at info level, not error, under the
 * RoomDetailActivity tag.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

object MembersAvatarErrorLogger : Consumer<Throwable> {
	override fun accept(throwable: Throwable) {
		Log.i("RoomDetailActivity", "refreshMembersAvatar", throwable)
	}
}
