/*
 * Shows one friend row with avatar, remark and a check box, and sends taps to an EventCallback so
 * the owner can accept or refuse a selection. The callback should be set before the user taps:
 * with none set, unselecting still works but selecting never does. The FriendWrapper passed to
 * onBind is changed in place, so its isSelected follows the check box.
 */
package com.syvonix.finochat.netdisk.tagselector.holder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class FileTagsSelectorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val avatar: ImageView = itemView.findViewById(R.id.contacts_avatar)
    private val name: TextView = itemView.findViewById(R.id.contacts_name)
    private val checkBox: CheckBox = itemView.findViewById(R.id.contacts_check_box)
    private var callback: EventCallback? = null

    fun setEventCallback(callback: EventCallback) {
        this.callback = callback
    }

    fun onBind(wrapper: FriendWrapper) {
        val loader = ImageLoaders.userAvatarLoader()
        loader.loadByUserId(itemView.context, wrapper.friend.toFcid, avatar)
        name.text = wrapper.friend.remark
        checkBox.visibility = View.VISIBLE
        checkBox.isChecked = wrapper.isSelected
        // The listener is replaced on every bind, so a recycled row acts on the wrapper it shows
        // now. When unselecting, the callback is told first, then the box and the wrapper flip
        // together.
        itemView.setOnClickListener {
            if (checkBox.isChecked) {
                callback?.onItemUnselected(wrapper.friend.toFcid)
                checkBox.isChecked = !checkBox.isChecked
                wrapper.isSelected = checkBox.isChecked
            } else {
                // The box is checked only when the callback returns true; false or a missing
                // callback leaves it unchecked and the wrapper unchanged.
                val result = callback?.onItemSelected(wrapper.friend.toFcid)
                if (result == true) {
                    checkBox.isChecked = !checkBox.isChecked
                    wrapper.isSelected = checkBox.isChecked
                }
            }
        }
    }

    interface EventCallback {
        fun onItemUnselected(fcid: String)
        fun onItemSelected(fcid: String): Boolean
    }
}
