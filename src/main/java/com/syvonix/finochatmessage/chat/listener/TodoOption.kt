package com.syvonix.finochatmessage.chat.listener

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochatmessage.R

import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class TodoOption(
        event: Event,
        message: Message
) : MsgOption(event, message) {
    override fun isTypeSupport(type: String) = type in arrayOf(
            Message.MSGTYPE_TEXT,
            "m.alert"
    )

    override val menuId: Int get() {
        return R.id.todo
    }

    override fun process() {
        val postcard = ARouter.getInstance().build("/finowork/todoActivity")
        postcard.withString("content", message.dsbody())
        postcard.withString("eventId", event.eventId)
        postcard.withString("roomId", room.roomId)
        // The display name is computed when the entry is processed, from the current context,
        // session and room, through RoomUtils.
        postcard.withString("roomName", RoomUtils.getRoomDisplayName(context, session, room))
        postcard.withString("sender", event.sender)
        postcard.navigation(context)
    }

    override fun isEnabled(): Boolean {
        return false
    }
}
