/*
 * Holds the title and divider views of a function row, which ForwardActivity's adapter binds from
 * an ItemModel on each reuse.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.view.View
import android.widget.TextView

import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.finocontacts.R

class FuncTextViewHolder(private val v: View, itemView: View)
    : BaseAdapter.ViewHolder(itemView) {

    val title = itemView.findViewById<TextView>(R.id.title)
    val divider = itemView.findViewById<View>(R.id.divider)
}
