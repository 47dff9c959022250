package com.syvonix.finochat.components.recyclerview

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil

/**
 * The star projection lets this serve RecyclerView.Adapter with any type argument.
 */
fun RecyclerView.Adapter<*>.dispatchChanges(callback: DiffUtil.Callback) {
    DiffUtil.calculateDiff(callback).dispatchUpdatesTo(this)
}
