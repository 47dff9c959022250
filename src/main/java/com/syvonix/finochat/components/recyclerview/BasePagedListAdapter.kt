/*
 * Paging variant of the adapter. PagedListAdapter holds a PagedList diffed with the given
 * AsyncDifferConfig, and view type, holder creation and binding are forwarded to an
 * AdapterDelegateImpl.
 */
package com.syvonix.finochat.components.recyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.paging.PagedListAdapter

class BasePagedListAdapter<D>(
    config: AsyncDifferConfig<D>,
    private val delegate: AdapterDelegateImpl<D> = AdapterDelegateImpl()
) : PagedListAdapter<D, RecyclerView.ViewHolder>(config),
    AdapterDelegate<D> by delegate {

    init {
        // PagedListAdapter.getItem returns null for placeholders and may trigger loading of nearby
        // pages, so the delegate's lookups can see null and can drive paging.
        delegate.setGetItem(::getItem)
    }

    override fun getItemViewType(position: Int): Int {
        return delegate.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegate.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegate.onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        delegate.onBindViewHolder(holder, position, payloads)
    }
}
