package com.syvonix.finochat.components.recyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.c
import g.q.d

class BasePagedListAdapter<D>(
    config: c<D>,
    private val delegate: AdapterDelegateImpl<D> = AdapterDelegateImpl()
) : d<D, RecyclerView.c0>(config),
    AdapterDelegate<D> by delegate {

    init {
        // Items are looked up through the base class's getItem, so binding follows the list that
        // base class currently holds.
        delegate.setGetItem(::getItem)
    }

    /**
     * Forwarding every callback keeps delegate setup identical across all three adapters.
     */
    override fun getItemViewType(position: Int): Int {
        return delegate.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.c0 {
        return delegate.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.c0, position: Int) {
        delegate.onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.c0,
        position: Int,
        payloads: MutableList<Any>
    ) {
        delegate.onBindViewHolder(holder, position, payloads)
    }
}
