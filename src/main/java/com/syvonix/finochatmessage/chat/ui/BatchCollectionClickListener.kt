/*
 * Shows a one-item bottom sheet on click, and choosing that item favourites the messages selected
 * in the room's message adapter. The current room must exist and be unencrypted, and a secret room
 * must allow favouriting; otherwise the sheet closes, with a toast in the last two cases. Selected
 * m.combine_forward messages are set aside, and how many remain decides whether an alert or the
 * activity's process call follows. Select mode is switched off afterwards, once any of the three
 * outcomes has run.
 */
package com.syvonix.finochatmessage.chat.ui

import android.view.View
import android.widget.Toast

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.finochatmessage.R
import com.kennyc.bottomsheet.BottomSheet

import org.jetbrains.anko.alert
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

internal class BatchCollectionClickListener(private val roomActivity: RoomActivity): View.OnClickListener {

    override fun onClick(v: View) {
        val builder = BottomSheet.Builder(roomActivity)
        // The listener ignores the item arguments, so the id 0 given here is never read.
        builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(roomActivity, 0, roomActivity.getString(R.string.batch_collection), null))
        builder.setListener(SimpleBottomSheetListener(onSelect = { bottomSheet, _, _ ->
            val sessionManager = ServiceFactory.getInstance().sessionManager
            val session = sessionManager.currentSession!!
            val room = session.dataHandler.getRoom(roomActivity.mRoomId)
            if (room == null) {
                bottomSheet.dismiss()
                return@SimpleBottomSheetListener
            }
            if (room.isEncrypted) {
                Toast.makeText(roomActivity, R.string.fc_e2ee_room_forbid_favorite, Toast.LENGTH_SHORT).show()
                bottomSheet.dismiss()
                return@SimpleBottomSheetListener
            }
            if (room.state.is_secret && !room.state.enable_favorite) {
                // Secret rooms are refused only when favouriting is disabled for them, and the
                // toast text passes through SecurityWallReplace before it is shown.
                Toast.makeText(roomActivity,
                    SecurityWallReplace.replace(roomActivity.getString(R.string.encrypted_group_favourite)),
                    Toast.LENGTH_SHORT)
                    .show()
                bottomSheet.dismiss()
                return@SimpleBottomSheetListener
            }
            val eventList = run {
                // If the fragment or its adapter is absent, eventList is null and the handler
                // stops below.
                val adapter = roomActivity.mFragment?.messageAdapter
                adapter?.getSelectedRows()?.map { it.event }
            }
            if (eventList == null || eventList.isEmpty()) {
                // Returns without dismissing the sheet and without leaving select mode.
                return@SimpleBottomSheetListener
            }
            var ignore = 0
            val sender = ArrayList<String>()
            val messages = ArrayList<Message>()
            eventList.forEach {
                val message = JsonUtils.toMessage(it.content)
                // Example: three selected events with one of type m.combine_forward give ignore =
                // 1 and two messages, so the alert that offers to continue is shown.
                if (message.msgtype == "m.combine_forward") {
                    ignore++
                } else {
                    // sender and messages grow together, so sender[i] is always the sender of
                    // messages[i], and the favourite loop below relies on this pairing.
                    sender.add(it.sender)
                    messages.add(message)
                }
            }
            // 全部都忽略组合消息
            if (messages.isEmpty()) {
                roomActivity.alert {
                    message = roomActivity.getString(R.string.cannot_one_by_one_favourite)
                    positiveButton(roomActivity.getString(R.string.confirm), DismissDialogAction)
                }.show()
            }
            // 一部分是组合消息
            else if (messages.isNotEmpty() && ignore != 0) {
                roomActivity.alert {
                    message = roomActivity.getString(R.string.cannot_one_by_one_favourite)
                    negativeButton(R.string.cancel, DismissDialogAction)
                    // Only the non-combined messages and their matching senders are handed on.
                    positiveButton(R.string.ignore_continue, IgnoreContinueClickListener(roomActivity, messages, sender))
                }.show()
            }
            // 没有组合消息，全部遍历收藏
            else {
                messages.forEachIndexed { index, message ->
                    val fileUri = if (message is MediaMessage) message.url else ""
                    // Media messages pass their url as the file uri, and each message goes with
                    // its own sender and the current room id.
                    roomActivity.process(roomActivity, message, fileUri, sender[index], roomActivity.mRoomId, true)
                }
                Toast.makeText(roomActivity, roomActivity.getString(R.string.already_batch_collection), Toast.LENGTH_SHORT).show()
            }
            roomActivity.mFragment?.messageAdapter?.setSelectMode(false)
        }))
        builder.create().show()
    }
}
