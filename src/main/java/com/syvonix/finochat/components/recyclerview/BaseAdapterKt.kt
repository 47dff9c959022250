/*
 * Extension builders that create a BaseAdapter, BaseListAdapter or BasePagedListAdapter, run the
 * caller's configuration block on it, and attach it to the receiving RecyclerView. When setAdapter
 * is false, they skip attaching and the caller must attach the adapter itself. headerAdapter
 * builds a StickyHeaderAdapter from one layout and two lambdas.
 */
@file:JvmName("BaseAdapterKt")

package com.syvonix.finochat.components.recyclerview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter

fun <D> RecyclerView.baseAdapter(
    setAdapter: Boolean = true,
    init: BaseAdapter<D>.() -> Unit
): BaseAdapter<D> {
    val adapter = BaseAdapter<D>()
    // The block runs before the adapter is attached, so its setup is in place before the
    // RecyclerView first asks for views.
    adapter.init()
    if (setAdapter) {
        this.adapter = adapter
    }
    return adapter
}

fun <D> RecyclerView.baseListAdapter(
    diffCallback: DiffUtil.ItemCallback<D> = DiffItemCallback(),
    setAdapter: Boolean = true,
    init: BaseListAdapter<D>.() -> Unit
): BaseListAdapter<D> =
    BaseListAdapter<D>(diffCallback).apply {
        init()
        if (setAdapter) {
            // Inside apply, adapter resolves to the outer RecyclerView's property, while this is
            // the new adapter.
            adapter = this
        }
    }

fun <D> RecyclerView.basePagedListAdapter(
    diffCallback: DiffUtil.ItemCallback<D> = DiffItemCallback(),
    setAdapter: Boolean = true,
    init: BasePagedListAdapter<D>.() -> Unit
): BasePagedListAdapter<D> =
    BasePagedListAdapter<D>(
        AsyncDifferConfig.Builder<D>(diffCallback).build()
    ).apply {
        init()
        if (setAdapter) {
            adapter = this
        }
    }

fun <D> RecyclerView.basePagedListAdapter(
    config: AsyncDifferConfig<D>,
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
    onBind: (view: RecyclerView.ViewHolder, headerId: Int) -> Unit,
    headerId: (position: Int) -> Long
): StickyHeaderAdapter<RecyclerView.ViewHolder> = object : StickyHeaderAdapter<RecyclerView.ViewHolder> {

    override fun getHeaderId(position: Int): Long {
        return headerId.invoke(position)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // attachToRoot is false, so the parent only supplies layout params; the view is returned
        // rather than added to the parent.
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return BaseAdapter.ViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: RecyclerView.ViewHolder, headerId: Int) {
        onBind(viewHolder, headerId)
    }
}
