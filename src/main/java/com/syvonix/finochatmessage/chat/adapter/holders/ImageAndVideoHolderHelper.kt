/*
 * Maps image-and-video list items to view types and builds the holder for each type. getViewType
 * sends type "date" to the date holder and everything else to the media holder. getHolder inflates
 * the layout registered for that type and passes the view to the registered constructor. bind
 * forwards an item and an optional click callback to the holder. Both types are registered in
 * init, so lookups work right after construction.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.BaseImageAndVideoModel

class ImageAndVideoHolderHelper(val context: Context) {
    /**
     * Keyed by view type; registering the same type again replaces the earlier config.
     */
    private val mHolderConfigs = SparseArray<HolderConfig>()

    inner class HolderConfig(val constructor: (View) -> BaseImageAndVideoViewHolder,
                             val layout: Int)

    init {
        registerHolder(VIEW_TYPE_DATE, ::ImageAndVideoDateViewHolder, R.layout.fc_item_image_and_video_date)
        registerHolder(VIEW_TYPE_MEDIA, ::ImageAndVideoMediaViewHolder, R.layout.fc_item_image_and_video_media)
    }

    private fun registerHolder(viewType: Int,
                               constructor: (View) -> BaseImageAndVideoViewHolder,
                               layout: Int) {
        mHolderConfigs.put(viewType, HolderConfig(
                constructor,
                layout
        ))
    }

    fun bind(holder: BaseImageAndVideoViewHolder, item: BaseImageAndVideoModel,
             c: ((View, BaseImageAndVideoModel) -> Unit)? = null) {
        holder.onBind(item, c)
    }

    fun getHolder(viewGroup: ViewGroup?, viewType: Int): BaseImageAndVideoViewHolder {
        // An unregistered view type throws instead of falling back to a default holder.
        val config = mHolderConfigs[viewType] ?: throw NullPointerException("Must add ViewHolder by registerHolder().")
        return getHolder(viewGroup, config)
    }

    fun getViewType(item: BaseImageAndVideoModel): Int {
        // Only the exact string "date" matches; any other value, including unknown types, becomes
        // VIEW_TYPE_MEDIA.
        return when (item.type) {
            "date" -> VIEW_TYPE_DATE
            else -> VIEW_TYPE_MEDIA
        }
    }

    private fun getHolder(viewGroup: ViewGroup?, holderConfig: HolderConfig): BaseImageAndVideoViewHolder {
        // The parent supplies layout params, but with attachToRoot false the view is not added to
        // it here.
        val view: View = LayoutInflater.from(context).inflate(holderConfig.layout, viewGroup, false)
        return holderConfig.constructor.invoke(view)
    }

    companion object {
        private const val VIEW_TYPE_DATE = 0
        private const val VIEW_TYPE_MEDIA = 1
    }
}
