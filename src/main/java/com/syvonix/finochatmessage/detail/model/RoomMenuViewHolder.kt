/*
 * Binds a RoomMenu into a row: it sets the icon from the resource id, sets the label text, and
 * makes the menu's listener the row's click handler.
 */
package com.syvonix.finochatmessage.detail.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.R

class RoomMenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val avatar: ImageView = view.findViewById(R.id.image)
    private val name: TextView = view.findViewById(R.id.name)


    fun onBind(menu: RoomMenu) {
        avatar.setImageResource(menu.icon)
        name.text = menu.name
        itemView.setOnClickListener(menu.listener)
    }
}
