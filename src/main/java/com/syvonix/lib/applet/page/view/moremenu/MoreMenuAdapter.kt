/*
 * Binds a list of menu items to inflated rows showing an icon and a title. setItems replaces the
 * whole list and redraws it. Each bind sets or clears the row's tap handling from the item's
 * isEnable flag.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R

/**
 * The items of one row of the more menu: icon and title; a tap on an enabled item goes to onItemClick, a disabled
 * one is dimmed and takes no taps.
 */
class MoreMenuAdapter(
    private val context: Context,
    private val onItemClick: (MoreMenuItem) -> Unit
) : RecyclerView.Adapter<MoreMenuAdapter.ViewHolder>() {

    /**
     * Keeps its own copy of the items, so later changes to the list passed to setItems do not show
     * until setItems is called again.
     */
    private val items = mutableListOf<MoreMenuItem>()

    fun setItems(items: List<MoreMenuItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.fin_applet_item_more_menu, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.ivIcon.setImageResource(item.icon)
        holder.tvTitle.text = item.title
        holder.itemView.alpha = if (item.isEnable) 1f else 0.4f
        // Rows are recycled, so a disabled item must clear any listener that an earlier enabled
        // item left on the row.
        holder.itemView.setOnClickListener(if (item.isEnable) View.OnClickListener { onItemClick(item) } else null)
        // Clearing the listener does not reset clickable, so clickable is set here as well;
        // otherwise a disabled row would still take taps.
        holder.itemView.isClickable = item.isEnable
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    }
}
