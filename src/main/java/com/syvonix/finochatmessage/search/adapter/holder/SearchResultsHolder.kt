/*
 * Maps search result type names to view type codes and creates the matching row holder by
 * inflating a registered layout and calling its constructor. Registration happens once in init, so
 * only the file and url types can be created.
 */
package com.syvonix.finochatmessage.search.adapter.holder

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event

class SearchResultsHolder(val context: Context) {

    companion object {
        private const val VIEW_TYPE_DEFAULT = 0
        private const val VIEW_TYPE_FILE = 1
        private const val VIEW_TYPE_URL = 2
    }

    inner class HolderConfig(val constructor: (View) -> BaseResultHolder,
                             val layout: Int)

    /**
     * Keyed by view type code; each entry pairs a holder constructor with its layout.
     */
    private val mHolderConfigs = SparseArray<HolderConfig>()

    init {
        registerHolder(VIEW_TYPE_FILE, ::FileResultHolder, R.layout.finochatmessage_item_search_result_file)
        registerHolder(VIEW_TYPE_URL, ::UrlResultHolder, R.layout.finochatmessage_item_search_result_url)
    }

    private fun registerHolder(type: Int, viewConstructor: (View) -> BaseResultHolder, layout: Int) {
        mHolderConfigs.put(type, HolderConfig(viewConstructor, layout))
    }

    fun bind(holder: BaseResultHolder, results: Event) {
        holder.onBind(results, results.header)
    }

    fun getHolder(group: ViewGroup?, type: Int): BaseResultHolder {
        // The default type 0 is never registered, so asking for it throws.
        val config = mHolderConfigs[type] ?: throw NullPointerException("Must add ViewHolder by registerHolder().")
        return getHolder(group, config)
    }

    /**
     * Unknown names fall back to the default code 0; for example, image gives 0.
     */
    fun getViewType(type: String): Int = when (type) {
        "file" -> VIEW_TYPE_FILE
        "url" -> VIEW_TYPE_URL
        else -> VIEW_TYPE_DEFAULT
    }

    private fun getHolder(group: ViewGroup?, config: HolderConfig): BaseResultHolder {
        val inflater = LayoutInflater.from(context)
        // Passing the parent with attachToRoot false applies its layout params without adding the
        // view, which RecyclerView does itself.
        val view = inflater.inflate(config.layout, group, false)
        return config.constructor(view)
    }

}
