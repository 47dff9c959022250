/*
 * Reacts to the archive prompt closing: cancel returns at once, while confirm sends the archive
 * request for the activity's room id and hands the reply to the success and error consumers.
 */
package com.syvonix.finochatmessage.detail.view

import android.os.Bundle

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochatmessage.rest.getChannelApi

import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

/*
归档提示框关闭时回调，点击确定后开始调用归档接口
*/
class ArchiveChannelCloseCallback(val activity : RoomDetailActivity, val bundle: Bundle): PromptDialogFragment.EventCallback {

    override fun onClose(confirm: Boolean) {
        if (!confirm) {
            return
        }

        val observable = asyncIO(getChannelApi().archivedChannel(activity.mRoomId))
        // Binding until DESTROY ends the subscription when the activity is destroyed, so neither
        // consumer toasts on a gone activity.
        observable.bindUntilEvent(activity, ActivityEvent.DESTROY).subscribe(ArchiveChannelSuccessConsumer(this), ArchiveChannelErrorConsumer(this))
    }

}
