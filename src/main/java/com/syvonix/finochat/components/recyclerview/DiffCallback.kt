/*
 * Adapts two list snapshots and three lambdas to DiffUtil.Callback so a diff can be computed
 * without writing a subclass; DiffUtil's old and new positions index straight into the matching
 * lists.
 */
package com.syvonix.finochat.components.recyclerview

import androidx.recyclerview.widget.DiffUtil

class DiffCallback<T>(
        val old: List<T>,
        val new: List<T>,
        val id: (T) -> Any,
        val content: (T, T) -> Boolean = { oldItem, newItem -> oldItem == newItem },
        val payload: (T, T) -> Any? = { _, _ -> null }
) : DiffUtil.Callback() {

    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return id(old[oldItemPosition]!!) == id(new[newItemPosition]!!)
    }

    // DiffUtil only asks this for pairs whose ids already matched, and with the default equality
    // any changed field counts as a content change.
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return content(old[oldItemPosition], new[newItemPosition])
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return payload(old[oldItemPosition], new[newItemPosition])
    }
}
