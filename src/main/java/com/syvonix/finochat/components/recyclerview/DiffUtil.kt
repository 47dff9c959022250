package com.syvonix.finochat.components.recyclerview

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.h_2

/**
 * The star projection lets this serve RecyclerView.g_2 with any type argument.
 */
fun RecyclerView.g_2<*>.dispatchChanges(callback: h_2.b) {
    h_2.a(callback).a(this)
}
