/*
 * Binds one conversation row in the forward search list. It looks up the result's room in the
 * current session's store, loads the room avatar, and shows the room's display name with any
 * matched text highlighted. In multi-selection mode a checkbox shows whether the summary is in
 * selectedList, and taps report additions or removals through changeListener. Otherwise taps are
 * throttled and passed to listener.onGroupClick with the room id. The store and session are read
 * once, when the holder is built, so a current session must exist by then.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder

import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.adapter.OnChangeListener
import com.syvonix.finochat.finocontacts.contact.forward.adapter.SearchAdapter
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.ConversationSearchResult
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

class ConversationResultHolder(
    itemView: View,
    private val listener: SearchAdapter.OnItemClickListener,
    private val changeListener: OnChangeListener? = null,
    private val selectedList: ArrayList<RoomSummary>? = null
) : BaseResultHolder(itemView) {

    private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val checkBox: CheckBox? = itemView.findViewById(R.id.checkBox)
    /**
     * The !! throws if no session is active when the adapter creates this holder.
     */
    private val mStore: IMXStore = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store
    /**
     * One span per holder, built from the theme colour and reused on every bind.
     */
    private val colorSpan = ForegroundColorSpan(itemView.context.attrColor(R.attr.TP_color_normal))
    private val session: MXSession = ServiceFactory.getInstance().sessionManager.currentSession!!

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // Throws ClassCastException if the adapter binds any other result type to this holder.
        searchResult as ConversationSearchResult
        val summary = searchResult.summary

        // Only rooms found in the store are bound; for other rooms this bind clears the row.
        mStore.getRoom(summary.roomId)?.let { room ->
            ImageLoaders.roomAvatarLoader().load(itemView.context, session, room, summary, ivAvatar)
            val title = RoomUtils.getRoomDisplayName(itemView.context, session, room)
            // An empty matchedString means nothing to highlight, so the plain title is shown.
            if (searchResult.matchedString.isEmpty())
                tvTitle.text = title
            else
                textHighlight(
                    title,
                    searchResult.matchedString,
                    tvTitle,
                    colorSpan
                )

            if (searchResult.multiSelection) {
                checkBox?.isVisible = true
                // A null selectedList counts as not selected, so the box starts unchecked.
                val flag = selectedList?.contains(summary) == true
                checkBox?.isChecked = flag

                itemView.setOnClickListener {
                    // Membership is checked again at tap time, not taken from flag, because the
                    // holder only reads selectedList and relies on whoever handles
                    // onAdded/onRemoved to update it.
                    if (selectedList?.contains(summary) == true) {
                        checkBox?.isChecked = false
                        changeListener?.onRemoved(summary)
                    } else {
                        checkBox?.isChecked = true
                        changeListener?.onAdded(summary)
                    }
                }
            } else {
                // Ignore clicks on rooms that are being left
                RxView.clicks(itemView).throttleFirst(2, TimeUnit.SECONDS)
                    .filter {
                        // The room's leaving state is checked when the tap happens, so a room that
                        // starts leaving after binding stops opening.
                        !room.isLeaving
                    }.subscribe {
                        // Only the first tap in any 2-second window reaches here; later taps
                        // inside that window are dropped.
                        listener.onGroupClick(summary.roomId)
                    }
            }
        } ?: run {
            // Rows are recycled, so every field set by an earlier bind is cleared here to avoid
            // showing a stale room.
            ivAvatar.setImageDrawable(null)
            tvTitle.text = null
            checkBox?.isChecked = false
            checkBox?.isVisible = false
            itemView.setOnClickListener(null)
        }
    }
}
