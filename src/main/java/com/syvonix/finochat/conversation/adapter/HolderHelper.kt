/*
 * Maps conversation-list models to integer view types and builds the matching view holders from a
 * registry of holder-factory and layout pairs keyed by view type. Callers first register factories
 * with registerContentType, which can be chained, and the adapter then uses getViewType, getHolder
 * and bind. getHolder inflates the registered layout and passes the view, context and session to
 * the factory. View types without a registration fall back to a summary holder with the
 * fc_item_summary layout, and bind only forwards the model to the holder's onBind.
 */
package com.syvonix.finochat.conversation.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.adapter.holder.BaseViewHolder
import com.syvonix.finochat.conversation.adapter.holder.SummaryViewHolder
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.MODEL_TYPE_BIND
import com.syvonix.finochat.conversation.model.MODEL_TYPE_CATEGORY
import com.syvonix.finochat.conversation.model.MODEL_TYPE_CUSTOM_SUMMARY
import com.syvonix.finochat.conversation.model.MODEL_TYPE_NETWORK
import com.syvonix.finochat.conversation.model.MODEL_TYPE_SEARCH
import com.syvonix.finochat.conversation.model.MODEL_TYPE_SUMMARY
import org.gallarel.androidsdk.MXSession

class HolderHelper(
        private val context: Context,
        private val session: MXSession) {
    private val holderConfigs: SparseArray<HolderConfig> = SparseArray()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * A new config is built on each access and is used only when no factory is registered for the
     * requested view type.
     */
    private val defaultConfig: HolderConfig
        get() = HolderConfig(::SummaryViewHolder, R.layout.fc_item_summary)

    fun bind(holder: BaseViewHolder, model: BaseModel) {
        holder.onBind(model)
    }

    fun getHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // For example, view type 3 with no registered entry yields a SummaryViewHolder inflated
        // from fc_item_summary.
        val holderConfig = holderConfigs[viewType] ?: defaultConfig
        return getHolder(parent, holderConfig)
    }

    /**
     * Unrecognised model types map to VIEW_TYPE_SUMMARY, so they get whatever is registered for 0,
     * or the default config.
     */
    fun getViewType(item: BaseModel): Int {
        return when (item.type) {
            MODEL_TYPE_SUMMARY -> VIEW_TYPE_SUMMARY
            MODEL_TYPE_NETWORK -> VIEW_TYPE_NETWORK
            MODEL_TYPE_CATEGORY -> VIEW_TYPE_CATEGORY
            MODEL_TYPE_CUSTOM_SUMMARY -> VIEW_TYPE_CUSTOM_SUMMARY
            MODEL_TYPE_SEARCH -> VIEW_TYPE_SEARCH
            MODEL_TYPE_BIND -> VIEW_TYPE_BIND
            else -> VIEW_TYPE_SUMMARY
        }
    }

    fun registerContentType(contentType: Int, holder: ((View, Context, MXSession) -> BaseViewHolder), layout: Int): HolderHelper {
        // Zero is accepted because VIEW_TYPE_SUMMARY is 0, and registering a type again replaces
        // its earlier factory and layout.
        if (contentType < 0) {
            throw IllegalArgumentException("Illegal content type!")
        }
        holderConfigs.put(contentType, HolderConfig(holder, layout))
        return this
    }

    private fun getHolder(parent: ViewGroup, config: HolderConfig): BaseViewHolder {
        // Passing the parent lets the layout's params resolve, while attachToRoot false leaves
        // attaching the view to the RecyclerView.
        val view = inflater.inflate(config.layout, parent, false)
        return config.constructor.invoke(view, context, session)
    }

    inner class HolderConfig(val constructor: ((View, Context, MXSession) -> BaseViewHolder), val layout: Int)

    companion object {
        const val VIEW_TYPE_NETWORK = 1
        const val VIEW_TYPE_CATEGORY = 2
        const val VIEW_TYPE_CUSTOM_SUMMARY = 3
        const val VIEW_TYPE_SEARCH = 4
        const val VIEW_TYPE_BIND = 5
        const val VIEW_TYPE_SUMMARY = 0
    }
}
