package com.syvonix.finochat.components.recyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.h_2
import androidx.recyclerview.widget.o_2

class BaseListAdapter<D>(
    diffCallback: h_2.d<D>,
    private val delegate: AdapterDelegateImpl<D> = AdapterDelegateImpl()
) : o_2<D, RecyclerView.c0>(diffCallback),
    AdapterDelegate<D> by delegate {

    init {
        // The delegate reads items through the base class's getItem, so lookups follow whatever
        // list that base class currently holds.
        delegate.setGetItem(::getItem)
    }

    /**
     * Every callback is forwarded, so registered view types behave the same as in BaseAdapter.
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
