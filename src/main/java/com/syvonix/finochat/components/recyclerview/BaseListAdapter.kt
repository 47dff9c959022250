/*
 * Diffing variant of the adapter. ListAdapter holds the list and computes changes with
 * diffCallback when a new list is submitted, while view type, holder creation and binding go to an
 * AdapterDelegateImpl.
 */
package com.syvonix.finochat.components.recyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

class BaseListAdapter<D>(
    diffCallback: DiffUtil.ItemCallback<D>,
    private val delegate: AdapterDelegateImpl<D> = AdapterDelegateImpl()
) : ListAdapter<D, RecyclerView.ViewHolder>(diffCallback),
    AdapterDelegate<D> by delegate {

    init {
        // Hands ListAdapter's getItem to the delegate, so lookups read the most recently applied
        // list.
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

    /**
     * The payload overload is forwarded too, so partial rebinds reach the delegate.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        delegate.onBindViewHolder(holder, position, payloads)
    }
}
