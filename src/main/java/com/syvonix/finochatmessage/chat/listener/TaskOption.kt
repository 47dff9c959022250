/*
 * Adds a "create task" entry to a message's menu that opens the task-creation screen through
 * ARouter. isEnabled decides whether the entry shows, based on the app config's work.task switch
 * and on room and message flags. isTypeSupport limits it to five message types, and process builds
 * the route with either the message text or the whole media message as JSON.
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

class TaskOption(
        event: Event,
        message: Message
) : MsgOption(event, message) {
    /**
     * Whenever work.task is off in the app config, this returns false, whatever the message or
     * room.
     */
    override fun isEnabled(): Boolean {
        val config = ServiceFactory.getInstance().options.appConfig
        if (config.work.task) {
            // Flagged media messages and non-forwardable secret rooms hide this option
            return !(message is MediaMessage && message.hasFlag(2)) &&
                    (if (room.state.is_secret) room.state.enable_forward else true)
        }

        return false
    }

    override fun isTypeSupport(type: String) = type in arrayOf(
            Message.MSGTYPE_TEXT,
            "m.alert",
            Message.MSGTYPE_FILE,
            Message.MSGTYPE_VIDEO,
            Message.MSGTYPE_IMAGE
    )

    override val menuId: Int get() {
        return R.id.task
    }

    override fun process() {
        val postcard = ARouter.getInstance().build("/finowork/taskCreateActivity")
        // Text messages pass only their body as "content" and media messages pass the serialized
        // message as "message"; any other message navigates with neither extra.
        if (message.isTextMessage()) {
            postcard.withString("content", message.dsbody())
        } else if (message is MediaMessage) {
            postcard.withString("message", message.toJson())
        }
        postcard.navigation(context)
    }
}
