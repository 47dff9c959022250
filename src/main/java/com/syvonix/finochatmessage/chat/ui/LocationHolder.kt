/*
 * Looks up the name, address and selection-check views of one location result row once, so the
 * list binder can set them directly.
 */
package com.syvonix.finochatmessage.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.R

class LocationHolder(private val view: View, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val name: TextView = itemView.findViewById<TextView>(R.id.name)!!
    val address: TextView = itemView.findViewById<TextView>(R.id.address)!!
    val select: ImageView = itemView.findViewById<ImageView>(R.id.select)!!
}
