/*
 * Maps search results to row view types and builds the matching row holders for a list adapter.
 * The init block fills a SparseArray from view type to a holder constructor plus layout.
 * getViewType turns a result's type string into one of those keys, getHolder inflates the
 * registered layout and wraps it in the constructed holder, and bind hands the result at a
 * position to that holder. A view type with no registration falls back to a conversation holder on
 * the generic result layout.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult

class SearchResultsHolder(val context: Context) {

    private companion object {
        private const val VIEW_TYPE_MORE = -1
        private const val VIEW_TYPE_DEFAULT = 0
        private const val VIEW_TYPE_CATALOG = 1
        private const val VIEW_TYPE_CHAT = 2
        private const val VIEW_TYPE_MESSAGE = 3
        private const val VIEW_TYPE_CONTACT = 5
        private const val VIEW_TYPE_TAG = 7
        private const val VIEW_TYPE_KNOWLEDGE_BASE = 6
        private const val VIEW_TYPE_APPLET = 8
        private const val VIEW_TYPE_APPLET_ALL = 9
        private const val VIEW_TYPE_CHANNEL = 10
        private const val VIEW_TYPE_NETDISK = 11
        private const val VIEW_TYPE_SHARE_DISK = 12

    }

    /**
     * Keyed by view type; registerHolder is private and called only from init, so the table does
     * not change after construction.
     */
    private val mHolderConfigs = SparseArray<HolderConfig>()

    init {
        registerHolder(VIEW_TYPE_MORE, ::OnMoreHolder, R.layout.finosearch_item_search_on_more)
        registerHolder(VIEW_TYPE_DEFAULT, ::CommonResultHolder, R.layout.finosearch_item_search_result)
        registerHolder(VIEW_TYPE_CATALOG, ::CatalogResultHolder, R.layout.finosearch_item_search_result_catalog)
        registerHolder(VIEW_TYPE_CHAT, ::ConversationResultHolder, R.layout.finosearch_item_search_result)
        registerHolder(VIEW_TYPE_MESSAGE, ::CommonResultHolder, R.layout.finosearch_item_search_result)
        registerHolder(VIEW_TYPE_CONTACT, ::ContactsResultHolder, R.layout.finosearch_item_search_result)
        registerHolder(VIEW_TYPE_TAG, ::TagsResultHolder, R.layout.finosearch_item_search_result)
        registerHolder(VIEW_TYPE_KNOWLEDGE_BASE, ::KnowledgeResultHolder, R.layout.finosearch_item_search_result_knowledge)
        registerHolder(VIEW_TYPE_APPLET, ::AppletResultHolder, R.layout.finosearch_item_search_result_applet)
        registerHolder(VIEW_TYPE_APPLET_ALL, ::AppletAllResultHolder, R.layout.finosearch_item_search_result_applet_detail)
        registerHolder(VIEW_TYPE_CHANNEL, ::ChannelResultHolder, R.layout.finosearch_item_search_result_channel)
        registerHolder(VIEW_TYPE_MESSAGE, ::MessageResultHolder, R.layout.finosearch_item_search_result)
        registerHolder(VIEW_TYPE_NETDISK, ::NetdiskResultHolder, R.layout.finosearch_item_search_result_space)
        registerHolder(VIEW_TYPE_SHARE_DISK, ::ShareDiskHolder, R.layout.item_search_share_disk)
    }

    /**
     * Declared as a getter, so each fallback lookup builds a fresh config instead of sharing one
     * instance.
     */
    private val defaultConfig: HolderConfig
        get() = HolderConfig(::ConversationResultHolder, R.layout.finosearch_item_search_result)

    private fun registerHolder(viewType: Int, holderConstructor: (view: View) -> BaseResultHolder, layout: Int) {
        val config = HolderConfig(holderConstructor, layout)
        // put replaces any config already stored under the same view type, so the last
        // registration for a key wins.
        mHolderConfigs.put(viewType, config)
    }

    /**
     * position indexes results directly; a position outside the list throws from the list access
     * before the holder is touched.
     */
    fun bind(holder: BaseResultHolder, results: List<BaseSearchResult>, position: Int) {
        holder.onBind(results[position], position)
    }

    /**
     * For example, the value 4 has no registration and gets the default config; every value
     * getViewType returns is registered.
     */
    fun getHolder(group: ViewGroup?, viewType: Int): BaseResultHolder {
        val config = mHolderConfigs[viewType]
        return if (config != null)
            getHolder(group, config)
        else
            getHolder(group, defaultConfig)
    }

    private fun getHolder(group: ViewGroup?, config: HolderConfig): BaseResultHolder {
        // attachToRoot is false, so the parent only supplies layout params and the caller stays
        // responsible for adding the view; with a null group those params are not applied.
        val view = LayoutInflater.from(context).inflate(config.layout, group, false)
        return config.constructor.invoke(view)
    }

    inner class HolderConfig(
            val constructor: (view: View) -> BaseResultHolder,
            val layout: Int
    )

    fun getViewType(result: BaseSearchResult): Int {
        /**
         * Matching is exact and case-sensitive, so "shareDisk" maps to its holder but "sharedisk",
         * like any unlisted type, falls to the default common holder.
         */
        return when (result.type) {
            "catalog" -> VIEW_TYPE_CATALOG
            "chat" -> VIEW_TYPE_CHAT
            "message" -> VIEW_TYPE_MESSAGE
            "contact" -> VIEW_TYPE_CONTACT
            "tags" -> VIEW_TYPE_TAG
            "knowledge_base" -> VIEW_TYPE_KNOWLEDGE_BASE
            "applet" -> VIEW_TYPE_APPLET
            "applet_all" -> VIEW_TYPE_APPLET_ALL
            "channel" -> VIEW_TYPE_CHANNEL
            "more" -> VIEW_TYPE_MORE
            "netdisk" -> VIEW_TYPE_NETDISK
            "shareDisk" -> VIEW_TYPE_SHARE_DISK
            else -> VIEW_TYPE_DEFAULT
        }
    }

}
