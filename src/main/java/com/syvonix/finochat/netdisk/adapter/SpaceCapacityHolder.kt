/*
 * Shows the capacity row at the end of FilesAdapter's list, putting the used and total sizes, each
 * passed through formatFileSize, into one format string.
 */
package com.syvonix.finochat.netdisk.adapter

import android.view.View
import android.widget.TextView
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.model.space.Capacity
import com.syvonix.finochat.netdisk.R

class SpaceCapacityHolder(
    adapter: FilesAdapter,
    itemView: View
): BaseViewHolder<Capacity>(adapter, itemView) {
    private val tvCapacity: TextView = itemView.findViewById(R.id.tvCapacity)

    override fun onBind(data: Capacity, position: Int) {
        val context = itemView.context
        tvCapacity.text = context.getString(R.string.netdisk_capacity,
            formatFileSize(data.used),
            formatFileSize(data.total))
    }
}
