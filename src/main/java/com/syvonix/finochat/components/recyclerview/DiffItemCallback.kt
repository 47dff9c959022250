/*
 * Compares single items rather than list positions, using the same three lambda hooks as the
 * list-based callback.
 */
package com.syvonix.finochat.components.recyclerview

import androidx.recyclerview.widget.DiffUtil

class DiffItemCallback<T>(
        val id: (T) -> Any = { it!! },
        val content: (T, T) -> Boolean = { oldItem, newItem -> oldItem == newItem },
        val payload: (T, T) -> Any? = { _, _ -> null }
) : DiffUtil.ItemCallback<T>() {

    override fun areContentsTheSame(item1: T, item2: T): Boolean {
        return content(item1, item2)
    }

    override fun areItemsTheSame(item1: T, item2: T): Boolean {
        return id(item1) == id(item2)
    }

    override fun getChangePayload(item1: T, item2: T): Any? {
        return payload(item1, item2)
    }
}
