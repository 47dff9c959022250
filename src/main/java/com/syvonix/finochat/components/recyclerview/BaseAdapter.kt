/*
 * Keeps an in-memory list for a RecyclerView and forwards view type, holder creation and binding
 * to an AdapterDelegateImpl. The delegate reads items back through the getItem reference it is
 * given at construction. Each mutator changes the list first and then sends the matching
 * fine-grained notification, so the reported position and count must describe the list after the
 * change.
 */
package com.syvonix.finochat.components.recyclerview

import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BaseAdapter<D>(
    private val delegate: AdapterDelegateImpl<D> = AdapterDelegateImpl()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    AdapterDelegate<D> by delegate {

    private val data: ArrayList<D>

    val extras: ArrayMap<String, Any?>

    init {
        // The delegate looks up items through this reference, so it sees this adapter's list as it
        // stands at the time of each call.
        delegate.setGetItem(::getItem)
        data = ArrayList(1)
        extras = ArrayMap()
    }

    fun add(item: D) {
        data.add(item)
        notifyItemInserted(data.lastIndex)
    }

    fun addList(data: List<D>) {
        this.data.addAll(data)
        // The start index is computed after the append. With 3 items and 2 added, size is 5, so
        // the insertion starts at 5 - 2 = 3.
        notifyItemRangeInserted(this.data.size - data.size, data.size)
    }

    fun add(data: List<D>) {
        val originSize = this.data.size
        this.data.addAll(data)
        notifyItemRangeInserted(originSize, data.size)
    }

    fun add(position: Int, item: D) {
        data.add(position, item)
        notifyItemInserted(position)
    }

    fun add(position: Int, data: List<D>) {
        this.data.addAll(position, data)
        notifyItemRangeInserted(position, data.size)
    }

    fun clear() {
        data.clear()
        // This is a full refresh: RecyclerView treats every item as changed, so there are no item
        // animations and every visible row rebinds.
        this.notifyDataSetChanged()
    }

    fun getItem(position: Int): D = data[position]

    override fun getItemCount(): Int = data.size

    /**
     * Removes the inclusive range start..end, walking downwards so that earlier indices do not
     * shift before they are removed. For example, remove(2, 4) drops 4, then 3, then 2, and
     * reports 3 items from position 2. end defaults to start, which removes a single item.
     */
    fun remove(start: Int, end: Int = start) {
        var index = end
        while (index >= start) {
            data.removeAt(index)
            --index
        }
        notifyItemRangeRemoved(start, end - start + 1)
    }

    fun set(position: Int, item: D) {
        data[position] = item
        notifyItemChanged(position)
    }

    fun setData(data: List<D>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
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

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
