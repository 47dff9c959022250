/*
 * Sends the channel unarchive request once the user confirms the prompt dialog, and reports the
 * outcome in toasts. The request runs through asyncIO and is bound to the activity's DESTROY
 * event.
 */
package com.syvonix.finochatmessage.detail.view

import android.os.Bundle
import android.widget.Toast

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.rest.channelApi

import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

class UnarchiveChannelCallback(private val activity: RoomDetailActivity, private val bundle: Bundle) : PromptDialogFragment.EventCallback {

	override fun onClose(confirmed: Boolean) {
		// A dismissed or declined prompt sends no request.
		if (!confirmed) {
			return
		}
		channelApi.unarchivedChannel(activity.mRoomId).asyncIO().bindUntilEvent(activity, ActivityEvent.DESTROY)
			.subscribe(
					{ response ->
						if (response.code() / 100 == 2) {
							// Any 2xx status counts as success. For example, 204 / 100 gives 2,
							// while 404 gives 4 and shows the failure toast with the code.
							Toast.makeText(activity, "取消归档成功", Toast.LENGTH_SHORT).show()
						} else {
							Toast.makeText(activity, "取消归档失败：" + response.code(), Toast.LENGTH_SHORT).show()
						}
					},
					{ throwable ->
						Toast.makeText(activity, "取消归档失败", Toast.LENGTH_SHORT).show()
						Log.e("RoomDetailActivity", "clickBtnDeleteExit", throwable)
					}
			)
	}
}
