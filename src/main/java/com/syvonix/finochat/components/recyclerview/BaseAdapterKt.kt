@file:JvmName("BaseAdapterKt")

package com.syvonix.finochat.components.recyclerview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.c
import androidx.recyclerview.widget.h_2
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter

fun <D> RecyclerView.baseAdapter(
    setAdapter: Boolean = true,
    init: BaseAdapter<D>.() -> Unit
): BaseAdapter<D> {
    val adapter = BaseAdapter<D>()
    // Configuration runs before attaching, so the RecyclerView never receives an adapter without
    // its view types set up.
    adapter.init()
    // Pass false when the adapter must be attached by the caller instead.
    if (setAdapter) {
        this.adapter = adapter
    }
    return adapter
}

fun <D> RecyclerView.baseListAdapter(
    diffCallback: h_2.d<D> = DiffItemCallback(),
    setAdapter: Boolean = true,
    init: BaseListAdapter<D>.() -> Unit
): BaseListAdapter<D> =
    BaseListAdapter<D>(diffCallback).apply {
        init()
        if (setAdapter) {
            // Inside apply, this is the new adapter and adapter is the RecyclerView's property.
            adapter = this
        }
    }

fun <D> RecyclerView.basePagedListAdapter(
    diffCallback: h_2.d<D> = DiffItemCallback(),
    setAdapter: Boolean = true,
    init: BasePagedListAdapter<D>.() -> Unit
): BasePagedListAdapter<D> =
    BasePagedListAdapter<D>(
        c.a<D>(diffCallback).a()
    ).apply {
        init()
        if (setAdapter) {
            adapter = this
        }
    }

fun <D> RecyclerView.basePagedListAdapter(
    config: c<D>,
    setAdapter: Boolean = true,
    init: BasePagedListAdapter<D>.() -> Unit
): BasePagedListAdapter<D> =
    BasePagedListAdapter<D>(config).apply {
        init()
        if (setAdapter) {
            adapter = this
        }
    }

/**
 * Header adapter that inflates [layoutRes] for every header.
 * */
fun headerAdapter(
    layoutRes: Int,
    onBind: (view: RecyclerView.c0, headerId: Int) -> Unit,
    headerId: (position: Int) -> Long
): StickyHeaderAdapter<RecyclerView.c0> = object : StickyHeaderAdapter<RecyclerView.c0> {

    override fun getHeaderId(position: Int): Long {
        return headerId.invoke(position)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.c0 {
        // The parent supplies layout params, and attachToRoot is false because the header view
        // must not be added to the parent here.
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return BaseAdapter.ViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: RecyclerView.c0, headerId: Int) {
        onBind(viewHolder, headerId)
    }
}
