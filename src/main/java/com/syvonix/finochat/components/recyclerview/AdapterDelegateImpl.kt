/*
 * Stores row types and answers an adapter's calls for them. The owning adapter must call
 * setGetItem before any row is requested, then pass getItemViewType, onCreateViewHolder and
 * onBindViewHolder on to this class. A type's view type is its insertion index, so the order of
 * the item calls decides which type wins when several accept an item. The typed VH lambdas are
 * wrapped into untyped ones that cast the holder back.
 */
package com.syvonix.finochat.components.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the row types added by item(...); the view type of a row is the index of its type.
 */
class AdapterDelegateImpl<D> : AdapterDelegate<D> {

    /**
     * The holder type is erased here; the wrappers built in item(...) do the casting.
     */
    private class ItemType<D>(
        val onCreateView: (ViewGroup) -> View,
        val onCreate: (View) -> RecyclerView.ViewHolder,
        val onBind: (RecyclerView.ViewHolder, D, Int) -> Unit,
        val onClick: ((RecyclerView.ViewHolder, D, Int) -> Unit)?,
        val isForViewType: (D) -> Boolean
    )

    private val types = ArrayList<ItemType<D>>()

    /**
     * Calling getItemViewType or binding a row before setGetItem throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var getItem: (Int) -> D?

    fun setGetItem(getItem: (Int) -> D?) {
        this.getItem = getItem
    }

    @Suppress("UNCHECKED_CAST")
    override fun <VH : RecyclerView.ViewHolder> item(
        layoutId: Int,
        onCreate: (View) -> VH,
        onBind: VH.(D, Int) -> Unit,
        onClick: (VH.(D, Int) -> Unit)?,
        isForViewType: (D) -> Boolean
    ) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row itself.
        item({ parent -> LayoutInflater.from(parent.context).inflate(layoutId, parent, false) }, onCreate, onBind,
            onClick, isForViewType)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <VH : RecyclerView.ViewHolder> item(
        onCreateView: (ViewGroup) -> View,
        onCreate: (View) -> VH,
        onBind: VH.(D, Int) -> Unit,
        onClick: (VH.(D, Int) -> Unit)?,
        isForViewType: (D) -> Boolean
    ) {
        // The cast matches because a holder bound by this type was made by this type's onCreate:
        // onCreateViewHolder and onBindViewHolder both look the type up by the same view type.
        types.add(ItemType(onCreateView, onCreate, { holder, data, position -> onBind(holder as VH, data, position) },
            onClick?.let { click -> { holder: RecyclerView.ViewHolder, data: D, position: Int -> click(holder as VH, data, position) } }, isForViewType))
    }

    fun getItemViewType(position: Int): Int {
        // A null item gets view type 0, the first type, and onBindViewHolder then skips binding
        // it.
        val data = getItem(position) ?: return 0
        // With types [text, image] where text accepts every item, image is never chosen.
        val index = types.indexOfFirst { it.isForViewType(data) }
        // An item that no type accepts throws IllegalStateException.
        check(index >= 0) { "no item type for $data at $position" }
        return index
    }

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val type = types[viewType]
        val holder = type.onCreate(type.onCreateView(parent))
        type.onClick?.let { onClick ->
            holder.itemView.setOnClickListener {
                // The position is read at click time, so a row that moved after binding passes its
                // current item; a row being removed (NO_POSITION) ignores the click.
                val position = holder.adapterPosition
                val data = if (position != RecyclerView.NO_POSITION) getItem(position) else null
                if (data != null) onClick(holder, data, position)
            }
        }
        return holder
    }

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = getItem(position) ?: return
        types[holder.itemViewType].onBind(holder, data, position)
    }

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Payloads are ignored, so a partial update rebinds the whole row.
        onBindViewHolder(holder, position)
    }
}
