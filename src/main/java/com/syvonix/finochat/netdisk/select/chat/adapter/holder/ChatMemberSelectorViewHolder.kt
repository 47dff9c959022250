/*
 * Shows one selectable room member row: an optional letter header, the name, the avatar, a
 * checkbox and a bottom divider. The adapter passes the wrapper and both visibility flags to
 * onBind. Tapping the row flips the wrapper's isSelected flag, tells the registered EventCallback
 * and updates the checkbox to match.
 */
package com.syvonix.finochat.netdisk.select.chat.adapter.holder

import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class ChatMemberSelectorViewHolder(itemView: View)
    : RecyclerView.ViewHolder(itemView) {

    private val tvCatalog: TextView = itemView.findViewById(R.id.tv_catalog)

    private val tvName: TextView = itemView.findViewById(R.id.tv_name)

    private val cbSelect: CheckBox = itemView.findViewById(R.id.cb_select)

    private val dividerBottom: View = itemView.findViewById(R.id.divider_bottom)

    private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)

    private var mEventCallback: EventCallback? = null


    fun onBind(roomMemberWrapper: RoomMemberWrapper?,
               catalogVisible: Boolean,
               dividerBottomVisible: Boolean) {

        // A null wrapper leaves the row's views as they were.
        if (roomMemberWrapper == null) {
            return
        }

        val roomMember = roomMemberWrapper.roomMember
        val userId = roomMember.userId
        // The display name is resolved through the data handler of the member's room.
        val displayName = roomMember.getName(roomMemberWrapper.room.dataHandler)

        if (catalogVisible) {
            tvCatalog.visibility = View.VISIBLE
            tvCatalog.text = roomMemberWrapper.firstLetter
        } else {
            tvCatalog.visibility = View.GONE
        }

        // Falls back to the user id when the display name is null or empty.
        tvName.text = if (TextUtils.isEmpty(displayName)) userId else displayName

        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, userId, ivAvatar)

        // Any listener is removed before the checked state is restored from the wrapper, so
        // restoring it reports no change.
        cbSelect.setOnCheckedChangeListener(null)
        cbSelect.isChecked = roomMemberWrapper.isSelected

        dividerBottom.visibility = if (dividerBottomVisible) View.VISIBLE else View.GONE

        // The whole row is the click target. The wrapper flag is set first, then the callback
        // fires, then the checkbox is updated, so the flag already holds the new value when the
        // callback runs. The listener is replaced on every bind and captures the current wrapper.
        itemView.setOnClickListener {
            if (cbSelect.isChecked) {
                roomMemberWrapper.isSelected = false
                mEventCallback?.onItemCheckedChanged(userId, false)
                cbSelect.isChecked = false
            } else {
                roomMemberWrapper.isSelected = true
                mEventCallback?.onItemCheckedChanged(userId, true)
                cbSelect.isChecked = true
            }
        }
    }

    interface EventCallback {
        fun onItemCheckedChanged(userId: String, checked: Boolean)
    }

    fun setEventCallback(callback: EventCallback) {
        this.mEventCallback = callback
    }
}
