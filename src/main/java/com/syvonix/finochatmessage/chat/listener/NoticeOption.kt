/*
 * Menu option that opens the notice-creation screen through ARouter, passing the message body or
 * the serialised media message. It is enabled only when the work-notice config is on, the media
 * flag test passes, and the room does not both keep secrets and forbid forwarding. Only text,
 * file, video, alert and image types are accepted.
 */
package com.syvonix.finochatmessage.chat.listener

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.matrix.isTextMessage
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

class NoticeOption(event: Event, message: Message) : MsgOption(event, message) {

    override val menuId = R.id.notice

    override fun isEnabled(): Boolean {
        if (!ServiceFactory.getInstance().options.appConfig.work.notice) return false
        // Media messages for which `hasFlag(2)` is true are excluded; non-media messages skip this
        // test.
        if ((message is MediaMessage) && message.hasFlag(2)) return false
        if (room.state.is_secret && !room.state.enable_forward) return false

        return true
    }

    override fun isTypeSupport(type: String) = when (type) {
        Message.MSGTYPE_TEXT,
        Message.MSGTYPE_FILE,
        Message.MSGTYPE_VIDEO,
        "m.alert",
        Message.MSGTYPE_IMAGE -> true
        else -> false
    }

    override fun process() {
        val action = ARouter.getInstance().build("/finowork/noticeCreateActivity")

        // Text messages pass `dsbody()` as "content", and media messages pass their JSON as
        // "message". Any other message navigates with no extra, since the `when` has no else
        // branch.
        when {
            message.isTextMessage() -> action.withString("content", message.dsbody())
            message is MediaMessage -> action.withString("message", message.toJson())
        }

        action.navigation(context)
    }

}
