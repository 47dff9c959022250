package com.syvonix.finochat.components.view

import androidx.recyclerview.widget.RecyclerView

/**
 * The decorations added to the list, in order.
 */
val RecyclerView.itemDecorations: List<RecyclerView.ItemDecoration>
    get() = (0 until itemDecorationCount).map { getItemDecorationAt(it) }
