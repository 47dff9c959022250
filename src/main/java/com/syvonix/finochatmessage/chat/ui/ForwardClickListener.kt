/*
 * Shows a bottom sheet with two ways to forward the rows selected in the room's message adapter:
 * one by one through an IForwardManager found with ARouter, or combined through the activity's
 * combine method. Both paths first refuse end-to-end encrypted rooms and secret rooms with
 * forwarding disabled. They then split the selected rows into rows that can go and a count of rows
 * that cannot. From that split they forward directly, ask whether to continue without the skipped
 * rows, or only report that nothing can be forwarded.
 */
package com.syvonix.finochatmessage.chat.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.model.forward.ForwardBatch
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.finochatmessage.R
import com.google.gson.JsonParser
import com.kennyc.bottomsheet.BottomSheet
import org.jetbrains.anko.alert
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

class ForwardClickListener(private val activity: RoomActivity)
    : View.OnClickListener {

    override fun onClick(view: View) {
        val builder = BottomSheet.Builder(activity)
        // Item ids 0 and 1 are the keys the listener's when branches match on.
        builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 0, activity.getString(R.string.one_by_one_forward), null as Drawable?))
        builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 1, activity.getString(R.string.combine_and_forward), null as Drawable?))
        builder.setListener(SimpleBottomSheetListener { _, menuitem, _ ->
            when (menuitem.itemId) {
                0 -> {
                    // Both branches repeat the same two room checks and return before reading the
                    // selection, so a refused forward leaves select mode on.
                    if (activity.mRoom.isEncrypted) {
                        Toast.makeText(activity, R.string.fc_e2ee_room_forbid_forward, Toast.LENGTH_SHORT).show()
                        return@SimpleBottomSheetListener
                    }
                    if (activity.mRoom.state.is_secret && !activity.mRoom.state.enable_forward) {
                        Toast.makeText(activity, SecurityWallReplace.replace(activity.getString(R.string.encrypted_group_chat)), Toast.LENGTH_SHORT).show()
                        return@SimpleBottomSheetListener
                    }

                    // A null fragment or adapter gives null here, which is treated the same as an
                    // empty selection and ends the click quietly.
                    val rows = activity.mFragment?.messageAdapter?.getSelectedRows()?.map { it.event.content.toString() }
                    if (rows.isNullOrEmpty()) {
                        return@SimpleBottomSheetListener
                    }

                    val messages = ArrayList<Message>()
                    val ignoreList = ArrayList<String>()
                    var audioCount = 0
                    // Each row's content string is parsed back into a Message only to read its
                    // msgtype, while ignoreList keeps the original string for forwarding; for
                    // example two m.text rows and one m.audio row give ignoreList of size 2 and
                    // audioCount 1.
                    rows.forEach {
                        val message = JsonUtils.toMessage(JsonParser().parse(it))
                        if (message.msgtype == "m.audio") {
                            audioCount++
                        } else {
                            ignoreList.add(it)
                            messages.add(message)
                        }
                    }

                    // An empty ignoreList means every selected row was audio, so the alert offers
                    // only a dismiss button and nothing is sent.
                    if (ignoreList.isEmpty()) {
                        activity.alert {
                            message = activity.getString(R.string.cannot_one_by_one_forward)
                            positiveButton(activity.getString(R.string.confirm), DismissDialog)
                        }.show()
                    } else if (audioCount != 0) {
                        activity.alert {
                            message = activity.getString(R.string.cannot_one_by_one_forward)
                            positiveButton(activity.getString(R.string.ignore_continue)) {
                                // If no IForwardManager is registered with ARouter, the navigation
                                // result is null and nothing is sent, with no message to the user.
                                val sender = ARouter.getInstance().navigation(IForwardManager::class.java)
                                if (sender != null) {
                                    val forwardBatch = ForwardBatch(
                                        eventContent = ignoreList,
                                        fromRoomId = activity.mRoomId
                                    )
                                    sender.sendForward(activity, forwardBatch)
                                }

                            }
                            negativeButton(activity.getString(R.string.cancel), DismissDialogAlt)
                        }.show()
                    } else {
                        val sender = ARouter.getInstance().navigation(IForwardManager::class.java)
                        if (sender != null) {
                            val forwardBatch = ForwardBatch(
                                eventContent = ignoreList,
                                fromRoomId = activity.mRoomId
                            )
                            sender.sendForward(activity, forwardBatch)
                        }
                    }

                    // The alert is not modal in code flow, so select mode is switched off right
                    // after it is shown, before the user answers.
                    activity.mFragment?.messageAdapter?.let {
                        it.setSelectMode(false)
                    }
                }

                1 -> {
                    if (activity.mRoom.isEncrypted) {
                        Toast.makeText(activity, R.string.fc_e2ee_room_forbid_forward, Toast.LENGTH_SHORT).show()
                        return@SimpleBottomSheetListener
                    }
                    if (activity.mRoom.state.is_secret && !activity.mRoom.state.enable_forward) {
                        Toast.makeText(activity, SecurityWallReplace.replace(activity.getString(R.string.encrypted_group_chat)), Toast.LENGTH_SHORT).show()
                        return@SimpleBottomSheetListener
                    }

                    // This branch keeps whole Event objects rather than content strings, because
                    // combine takes events.
                    val rows = activity.mFragment?.messageAdapter?.getSelectedRows()?.map { it.event }
                    if (rows.isNullOrEmpty()) {
                        return@SimpleBottomSheetListener
                    }

                    val ignoreList = ArrayList<Event>()
                    var audioCount = 0
                    rows.forEach {
                        val message = JsonUtils.toMessage(it.content)
                        // Rows that are already combined forwards are excluded alongside audio and
                        // share the same counter; for example one m.audio, one m.combine_forward
                        // and one m.text row give audioCount 2 and a one-event ignoreList.
                        if (message.msgtype == "m.audio" || message.msgtype == "m.combine_forward") {
                            audioCount++
                        } else {
                            ignoreList.add(it)
                        }
                    }

                    if (ignoreList.isEmpty()) {
                        activity.alert {
                            message = activity.getString(R.string.cannot_combine_forward)
                            positiveButton(activity.getString(R.string.confirm), DismissDialog)
                        }.show()
                    } else if (audioCount != 0) {
                        activity.alert {
                            message = activity.getString(R.string.cannot_combine_forward)
                            positiveButton(activity.getString(R.string.ignore_continue)) {
                                activity.combine(ignoreList)
                            }
                            negativeButton(activity.getString(R.string.cancel), DismissDialogAlt)
                        }.show()
                    } else {
                        activity.combine(ignoreList)
                    }

                    // As in the one-by-one branch, this runs as soon as any alert is shown, not
                    // after the user's choice.
                    activity.mFragment?.messageAdapter?.let {
                        it.setSelectMode(false)
                    }
                }
            }
        })
        builder.create().show()
    }

}
