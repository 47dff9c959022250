package com.syvonix.finochat.components.recyclerview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The row types of a BaseAdapter, BaseListAdapter or BasePagedListAdapter. Each item(...) call adds
 * one type: the layout it inflates, the holder made from that view, how a row is bound, and which
 * data it shows (isForViewType; the first type that accepts an item is used).
 */
interface AdapterDelegate<D> {

    fun <VH : RecyclerView.ViewHolder> item(
        layoutId: Int,
        onCreate: (View) -> VH,
        onBind: VH.(D, Int) -> Unit,
        onClick: (VH.(D, Int) -> Unit)? = null,
        isForViewType: (D) -> Boolean = { true }
    )

    /**
     * For rows built in code: onCreateView makes the row's view for the parent.
     */
    fun <VH : RecyclerView.ViewHolder> item(
        onCreateView: (ViewGroup) -> View,
        onCreate: (View) -> VH,
        onBind: VH.(D, Int) -> Unit,
        onClick: (VH.(D, Int) -> Unit)? = null,
        isForViewType: (D) -> Boolean = { true }
    )

    fun item(
        layoutId: Int,
        onBind: BaseAdapter.ViewHolder.(D, Int) -> Unit,
        onClick: (BaseAdapter.ViewHolder.(D, Int) -> Unit)? = null,
        isForViewType: (D) -> Boolean = { true }
    ) = item(layoutId, { BaseAdapter.ViewHolder(it) }, onBind, onClick, isForViewType)
}
