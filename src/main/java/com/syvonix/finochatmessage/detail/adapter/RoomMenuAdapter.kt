/*
 * Shows a list of RoomMenu entries that are added one at a time by add. Each row shows an icon and
 * a name and runs its entry's click listener.
 */
package com.syvonix.finochatmessage.detail.adapter

import android.app.Activity
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.model.RoomMenu
import com.syvonix.finochatmessage.detail.model.RoomMenuViewHolder

class RoomMenuAdapter(private val activity: Activity) : RecyclerView.Adapter<RoomMenuViewHolder>() {
    private val items = mutableListOf<RoomMenu>()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RoomMenuViewHolder, position: Int) {
        holder.onBind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomMenuViewHolder {
        return RoomMenuViewHolder(activity.layoutInflater.inflate(R.layout.finomessage_item_room_detail_menu, parent, false))
    }

    /**
     * Sends no change notification, so an item added after the list is drawn appears only when the
     * adapter is next refreshed.
     */
    fun add(menu: RoomMenu) {
        items.add(menu)
    }
}
