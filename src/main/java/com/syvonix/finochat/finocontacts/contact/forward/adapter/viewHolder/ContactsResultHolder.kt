/*
 * Binds one contact search result: the name with the matched text highlighted, the avatar by user
 * id, and the tags joined on one line. With the result's multiSelection flag set, the row works as
 * a checkbox tied to a room summary found through the friend's roomId; otherwise a click passes
 * the user id to the adapter's listener. Selection is read from the shared selectedList and
 * changes go to the change listener; the holder never edits the list itself.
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
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor

import java.util.ArrayList

import org.gallarel.androidsdk.data.RoomSummary

class ContactsResultHolder(itemView: View, private val clickListener: SearchAdapter.OnItemClickListener,
                           private val changeListener: OnChangeListener? = null, private val selectedList: ArrayList<RoomSummary>? = null) : BaseResultHolder(itemView) {

    private val avatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
    private val username = itemView.findViewById<TextView>(R.id.tv_title)
    private val tagsText = itemView.findViewById<TextView>(R.id.tv_description)
    /**
     * findViewById gives null when the layout has no checkBox, so each use is null-safe.
     */
    val checkBox: CheckBox? = itemView.findViewById(R.id.checkBox)
    /**
     * Only this span's colour is used; textHighlight builds a fresh span from it for each match.
     */
    private val colorSpan = ForegroundColorSpan(itemView.context.attrColor(R.attr.TP_color_normal))

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        (searchResult as ContactSearchResult).apply {
            textHighlight(name, matchedString, username, span = colorSpan)
            ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, userId, avatar)
            // refresh tags
            val sb = StringBuilder().apply {
                // Each tag gets a one-character separator and the last one is then dropped, e.g.
                // tags a and b give "a、b"; null or empty tags leave the line empty.
                tags?.forEach {
                    append(it)
                    append("、")
                }
                if (length > 0) {
                    deleteCharAt(length - 1)
                }
            }
            tagsText.text = sb.toString()

            if (multiSelection) {
                checkBox?.isVisible = true
                // Reset before the lookup, since the holder may have shown another contact that
                // was checked.
                checkBox?.isChecked = false
                val friend = DbService.daoSession.friendDao.load(userId)
                val roomId = friend?.roomId
                val summary = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getSummary(roomId)
                // A contact with no stored friend, no roomId or no summary in the current
                // session's store cannot be chosen, so the row and box are disabled.
                if (roomId == null || summary == null) {
                    checkBox?.isEnabled = false
                    itemView.isEnabled = false
                } else {
                    itemView.isEnabled = true
                    checkBox?.isEnabled = true
                    checkBox?.isChecked = (selectedList?.contains(summary) == true)
                    itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Membership is checked at click time, not bind time, so the toggle
                            // follows the list as it is then; the holder only flips its box and
                            // reports the change.
                            if ((selectedList?.contains(summary) == true)) {
                                checkBox?.isChecked = false
                                changeListener?.onRemoved(summary)
                            } else {
                                checkBox?.isChecked = true
                                changeListener?.onAdded(summary)
                            }
                        }
                    })
                }
            } else {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        clickListener.onContactClick(userId)
                    }
                })
            }
        }

    }

}
