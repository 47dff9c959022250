/*
 * Row holder base: keeps its FilesAdapter and binds one item of type T for a position.
 */
package com.syvonix.finochat.netdisk.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(
    val adapter: FilesAdapter,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    abstract fun onBind(item: T, position: Int)
}
