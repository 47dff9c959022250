/*
 * Declared as a function type so it can be passed wherever a dialog callback is expected. On
 * invoke it hands each message to RoomActivity.process with its media URL, its sender and the room
 * id, then shows one summary toast for the whole batch.
 */
package com.syvonix.finochatmessage.chat.ui

import android.content.DialogInterface
import android.widget.Toast
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

/**
 * Favourites the messages left once the combined ones are skipped; sender[index] sent
 * messages[index].
 */
internal class IgnoreContinueClickListener(
    private val roomActivity: RoomActivity,
    private val messages: List<Message>,
    private val sender: List<String>
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        messages.forEachIndexed { index, message ->
            val fileUri = if (message is MediaMessage) message.url else ""
            // sender must hold at least as many entries as messages, or the lookup by index
            // throws.
            roomActivity.process(roomActivity, message, fileUri, sender[index], roomActivity.mRoomId, true)
        }
        Toast.makeText(roomActivity, roomActivity.getString(R.string.already_batch_collection), Toast.LENGTH_SHORT).show()
    }
}
