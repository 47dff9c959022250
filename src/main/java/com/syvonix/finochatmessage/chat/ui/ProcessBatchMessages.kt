package com.syvonix.finochatmessage.chat.ui

import android.content.DialogInterface
import android.widget.Toast
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

/**
 * Dialog callback that saves a batch of messages through the activity's process method, pairing
 * each message with the sender at the same position in senderList.
 */
class ProcessBatchMessages(
    private val activity: RoomActivity,
    private val messages: ArrayList<Message>,
    private val senderList: ArrayList<String>
) : Function1<DialogInterface, Unit> {

    override fun invoke(dialog: DialogInterface) {
        var idx = 0
        for (message in messages) {
            // Only MediaMessage instances carry a url; every other message is passed an empty
            // string.
            val url = if (message is MediaMessage) message.url else ""
            // senderList must have at least as many entries as messages, or the index lookup
            // throws.
            activity.process(activity, message, url, senderList[idx], activity.mRoomId, true)
            ++idx
        }
        // The toast is shown once, after the whole loop.
        Toast.makeText(
            activity,
            activity.getString(R.string.already_batch_collection),
            Toast.LENGTH_SHORT
        ).show()
    }
}
