/*
 * Fills one search-result row for a room: it loads the room avatar, shows the encryption mark for
 * encrypted rooms, shows the room name and a preview of the latest message, and opens the room
 * when the row is tapped. The session is taken once, when the holder is built. On each bind the
 * room is looked up in that session's store, and the row is blanked if the lookup fails. A tap
 * first resets the unread count, then flushes the summary to the store, and then navigates. Taps
 * are throttled, and they are dropped while the room is leaving.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.ConversationSearchResult
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import io.reactivex.functions.Consumer

/**
 *  搜索房间结果
 */
class ConversationResultHolder(itemView: View) : BaseResultHolder(itemView) {
    private val avatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
    private val title = itemView.findViewById<TextView>(R.id.tv_title)
    private val description = itemView.findViewById<TextView>(R.id.tv_description)
    /**
     * Read once per holder. The !! throws if no session is active when the holder is created, and
     * every later bind reuses this session.
     */
    private val session = ServiceFactory.getInstance().sessionManager.currentSession!!
    private val e2eMark = itemView.findViewById<ImageView>(R.id.e2e_tag)

    @SuppressLint("CheckResult")
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // The cast throws ClassCastException if this holder is bound to any other result type.
        val conversationResult = searchResult as ConversationSearchResult
        val summary = conversationResult.summary
        val store = session.dataHandler.store
        // If the store is null or the room is not in it, bind clears the views and the click
        // handler and stops here.
        val room = store?.getRoom(summary.roomId)
        if (store == null || room == null) {
            avatar.setImageDrawable(null)
            e2eMark.visibility = View.GONE
            title.text = null
            description.text = null
            itemView.setOnClickListener(null)
            return
        }

        ImageLoaders.roomAvatarLoader().load(itemView.context, session, room, summary, avatar)
        e2eMark.visibility = when {
            room.isEncrypted -> View.VISIBLE
            else -> View.GONE
        }

        val roomDisplayName = RoomUtils.getRoomDisplayName(itemView.context, session, room)
        val str = conversationResult.matchedString
        // A null or blank match shows the plain name. Otherwise textHighlight marks the matched
        // text within the name.
        if (str.isNullOrBlank()) {
            title.text = roomDisplayName
        } else {
            textHighlight(roomDisplayName, str, title)
        }
        // Only the message content from the callback is used, so the description line shows the
        // latest-message preview. The time and send status are ignored.
        RoomSummaryUtils.displayLatestMessage(itemView.context, session, room, summary, false, object : RoomSummaryUtils.DisplayLatestMessageCallback {
            override fun displayTime(time: String?) {
                // ignored
            }

            override fun displaySendStatus(hasUnsentEvent: Boolean, readMarkers: Int) {
                // ignored
            }

            override fun displayMessage(content: CharSequence?) {
                description.text = content
            }
        })
        // throttleFirst passes the first click and drops the rest within the next 2 seconds. For
        // example, taps at 0s and 1.5s open the room once, and a third tap at 2.5s opens it again.
        RxView.clicks(itemView)
                .throttleFirst(2, TimeUnit.SECONDS)
                .filter { !room.isLeaving }
                .subscribe(object : Consumer<Any> {
                    override fun accept(t: Any?) {
                        // The unread count is reset before flushSummary is called, so the flush
                        // happens after the reset.
                        RoomSummaryUtils.resetUnreadCount(itemView.context, summary)
                        store.flushSummary(summary)
                        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing room
                        // activity in the task instead of stacking another one on top. Only the
                        // roomId is passed.
                        ARouter.getInstance().build("/finoroom/roomActivity")
                                .apply { withString("roomId", summary.roomId) }
                                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .navigation(itemView.context)
                    }
                })
    }

}
