/*
 * Turns a typed channel flag in the chat input into a channel picker and tracks which channels
 * were inserted into the message. Text changes on the EditText trigger loadChannels, which gathers
 * non-archived channel rooms and hands them to showChannels to fill the prompt list. Picking one
 * calls selectChannel, which writes the name into the text and records it in the shared channels
 * map. getSignals reads that map to mark each inserted name in an outgoing body, onKey removes a
 * whole inserted name on backspace, and clear empties the map.
 */
package com.syvonix.finochatmessage.chat.tools

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.utility.utils.attrColor
import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.Observable
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.rest.model.message.Signal

@SuppressLint("CheckResult")
class ChannelHelper(
    private val roomActivity: RoomActivity,
    private val promptManager: RoomPromptManager,
    private val mEditText: EditText
) : View.OnKeyListener {

    /**
     * Maps the display name used as the key to the room ID. It is filled by selectChannel, read by
     * getSignals and onKey, and emptied by clear or by a backspace deletion; picking two rooms
     * with the same display name keeps only the later room ID.
     */
    private val channels = HashMap<String, String>()

    init {
        mEditText.textChanges().skipInitialValue()
            .filter { !roomActivity.isIgnoreTextUpdate() }
            .subscribe { text ->
                val position = mEditText.selectionEnd

                // charBefore is the character two places left of the cursor and stays null when
                // the cursor is at index 0 or 1, which the blank check below treats as blank.
                val charBefore = if (position > 1) text.subSequence(position - 2, position - 1).toString() else null

                val char = if (position > 0) {
                    text.subSequence(position - 1, position).toString()
                } else null

                if (text.isEmpty()) {
                    promptManager.hidePrompt(RoomPromptManager.PromptView.CHANNEL)
                    return@subscribe
                }

                // The prompt opens only when the character just left of the cursor is "#", or is
                // the full-width flag with nothing or whitespace before it. Example: in "a＃" with
                // the cursor at 2, charBefore is "a", so the prompt hides; in "a#" it opens.
                if (char != CHANNEL_FLAG_EN && (char != CHANNEL_FLAG_CN || !charBefore.isNullOrBlank())) {
                    promptManager.hidePrompt(RoomPromptManager.PromptView.CHANNEL)
                    return@subscribe
                }

                // Every qualifying change reloads the room list from the session rather than
                // reusing an earlier result.
                loadChannels()
            }
    }

    private fun loadChannels() {
        // Builds the list in a callable run through asyncIO and delivers it to showChannels; any
        // failure, such as a missing current session at the !! calls, is only logged.
        Observable.fromCallable {
            val channels = ArrayList<RoomSummary>()

            val roomSummaries = RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!)
            val store = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler?.store
            // Keeps a summary only if the store has a room for it whose state is a channel and is
            // not archived; rooms unknown to the store are dropped.
            val predicate : (RoomSummary) -> Boolean = { roomSummary ->
                val roomState = store?.getRoom(roomSummary.roomId)?.state
                roomState != null && roomState.isChannel && roomState.archive.not()
            }

            // Empty summary is the "create new channel" entry
            channels.add(RoomSummary())
            // Favourites come right after the create entry, then the other channels, each group
            // keeping the order loadRoomSummaries returned.
            channels.addAll(roomSummaries.favouriteSummaries?.filter(predicate)?:emptyList())
            channels.addAll(roomSummaries.commonSummaries?.filter(predicate)?:emptyList())
            channels
        }.asyncIO().subscribe({ channels ->
            showChannels(channels)
        }, { error ->
            Log.e(LOG_TAG, "loadChannels : " + error.localizedMessage)
        })
    }

    /**
     * Records the chosen room under its full display name and writes the name at the cursor with a
     * trailing space, with one leading "#" removed. After a typed "#" the result is a single flag
     * followed by the name.
     */
    internal fun selectChannel(summary: RoomSummary) {
        val displayName = RoomUtils.getRoomDisplayName(
            roomActivity,
            ServiceFactory.getInstance().sessionManager.currentSession,
            ServiceFactory.getInstance().sessionManager.currentSession!!
                .dataHandler?.store
                ?.getRoom(summary.roomId)
        )

        channels[displayName] = summary.roomId

        val position = mEditText.selectionEnd
        if (position > 0) {
            // Converts a full-width flag to "#" so the stored text and getSignals always use the
            // ASCII flag. The flag and the name are written in one edit, so the text never ends
            // with a bare flag at the cursor.
            if (mEditText.text[position - 1].toString() == CHANNEL_FLAG_CN) {
                mEditText.text.replace(position - 1, position, CHANNEL_FLAG_EN + displayName.removePrefix(CHANNEL_FLAG_EN) + " ")
                return
            }
        }
        // With an ASCII flag, or no flag at all, before the cursor, the name is inserted without
        // replacing anything.
        mEditText.text.insert(position, displayName.removePrefix(CHANNEL_FLAG_EN) + " ")
    }

    @SuppressLint("SetTextI18n")
    private fun showChannels(channels: List<RoomSummary>) {
        // An empty list hides the prompt instead of showing an empty panel.
        if (channels.isEmpty()) {
            promptManager.hidePrompt(RoomPromptManager.PromptView.CHANNEL)
            return
        }

        // The lambda configures the prompt's RecyclerView and sets a new adapter holding this list
        // each time the prompt is shown.
        promptManager.showPrompt(RoomPromptManager.PromptView.CHANNEL) { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.addItemDecoration(
                dividerItemDecoration(recyclerView.context, margin = recyclerView.context.dip(9))
            )

            val callback = DiffItemCallback<RoomSummary>()
            val roomListAdapter = BaseListAdapter<RoomSummary>(callback)

            roomListAdapter.apply {
                item(R.layout.fc_item_channel_name, onBind = { item, position -> val holder = this
                    if (item.roomId.isNullOrBlank()) {
                        holder.itemView.findViewById<TextView>(R.id.tvName)
                            .setTextColor(
                                recyclerView.context.attrColor(R.attr.TP_color_normal)
                            )
                        holder.itemView.findViewById<TextView>(R.id.tvName).text = "# 创建新频道"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvName)
                            .setTextColor(Color.parseColor("#333333"))
                        holder.itemView.findViewById<TextView>(R.id.tvName).text =
                            "# ${RoomUtils.getRoomDisplayName(
                                roomActivity,
                                ServiceFactory.getInstance().sessionManager.currentSession,
                                ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler?.store
                                    ?.getRoom(item.roomId)
                            ).removePrefix(CHANNEL_FLAG_EN)}"
                    }
                }, onClick = { item, _ ->
                    promptManager.hidePrompt(RoomPromptManager.PromptView.CHANNEL)

                    if (item.roomId.isNullOrBlank()) {
                        // The create screen is opened from roomActivity with
                        // REQUEST_CODE_CREATE_CHANNEL and EXTRA_SET_RESULT_CHANNEL_ID set to true;
                        // no channel is recorded or inserted on this path.
                        ARouter.getInstance()
                            .build("/finoChatMessage/createChannelActivity")
                            .withBoolean("EXTRA_SET_RESULT_CHANNEL_ID", true)
                            .navigation(roomActivity, RoomActivity.REQUEST_CODE_CREATE_CHANNEL)
                    } else {
                        selectChannel(item)
                    }
                })
            }

            roomListAdapter.submitList(channels)
            recyclerView.adapter = roomListAdapter
        }
    }

    /**
     * Forgets all recorded channels, after which getSignals returns an empty list and onKey
     * deletes no names.
     */
    fun clear() {
        channels.clear()
    }

    /**
     * Finds every case-sensitive occurrence of each recorded key in body and emits one "#" signal
     * per hit, carrying the current user as inviter and the room ID, with start inclusive and end
     * exclusive. Example: body "#ops hi #ops" and key "#ops" give ranges 0–4 and 8–12. Signals are
     * grouped by key in HashMap iteration order, not sorted by position.
     */
    fun getSignals(body: String): List<Signal> {
        val signals = ArrayList<Signal>()
        channels.forEach { entry ->
            var index = body.indexOf(entry.key, ignoreCase = false)
            val channelSignals = ArrayList<Signal>()
            while (index >= 0) {
                val json = JsonObject()
                json.addProperty("inviter", ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                json.addProperty("roomId", entry.value)
                val end = index + entry.key.length
                channelSignals.add(Signal(CHANNEL_FLAG_EN, json, index, end))
                // Searching again from index + 1 means overlapping occurrences are each reported.
                index = body.indexOf(entry.key, index + 1, ignoreCase = false)
            }
            signals.addAll(channelSignals)
        }
        return signals
    }


    /**
     * On a backspace key-down, if the text from the last "#" up to the cursor, once trimmed, is
     * exactly a recorded key, the whole span is deleted in one step, its mapping removed and the
     * event consumed; otherwise false leaves the key to normal handling.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            val body = mEditText.text.toString()
            val end = mEditText.selectionEnd
            // lastIndexOf searches backward starting at the cursor index itself, so a "#" right at
            // the cursor is found too; the end > index check then rejects it because the span
            // would be empty.
            val index = body.lastIndexOf(CHANNEL_FLAG_EN, end)
            if (index >= 0 && end > index) {
                val channelContent = body.substring(index, end)
                // Trim surrounding whitespace
                var startIndex = 0
                var endChar = false
                var endIndex = channelContent.length - 1
                // Drops characters at or below space from both ends, like String.trim: first
                // startIndex moves past leading ones, then endIndex moves back. Example: "#ops  "
                // keeps indices 0–3, giving "#ops".
                while (startIndex <= endIndex) {
                    val ending = if (endChar) channelContent[endIndex] <= ' ' else channelContent[startIndex] <= ' '
                    if (!endChar) {
                        if (!ending) {
                            endChar = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!ending) {
                            break
                        } else {
                            endIndex--
                        }
                    }
                }
                val channelName = channelContent.subSequence(startIndex, endIndex + 1).toString()
                if (channels.containsKey(channelName)) {
                    // The deleted range still includes the trailing whitespace, so "hi #ops " with
                    // the cursor at the end becomes "hi ".
                    mEditText.text.delete(index, end)
                    channels.remove(channelName)
                    return true
                }
            }
        }
        return false
    }

    companion object {
        private const val LOG_TAG = "ChannelHelper"
        /**
         * The ASCII flag is what ends up in the text after a selection and is the signal type; the
         * full-width flag is only accepted as typed input.
         */
        private const val CHANNEL_FLAG_EN = "#"
        private const val CHANNEL_FLAG_CN = "＃"
    }
}
