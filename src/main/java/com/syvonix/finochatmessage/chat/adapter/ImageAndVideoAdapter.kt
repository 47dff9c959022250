/*
 * Shows image and video models in a RecyclerView and hands view-type choice, holder creation and
 * binding to one ImageAndVideoHolderHelper built from the context. setData diffs the old list
 * against the new one by model id before replacing it. The optional onClick is passed to the
 * helper on every bind.
 */
package com.syvonix.finochatmessage.chat.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.recyclerview.DiffCallback
import com.syvonix.finochat.components.recyclerview.dispatchChanges
import com.syvonix.finochatmessage.chat.adapter.holders.BaseImageAndVideoViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ImageAndVideoHolderHelper
import com.syvonix.finochatmessage.model.BaseImageAndVideoModel

/**
 * Image和Video适配器
 */
class ImageAndVideoAdapter(context: Context, private val onClick: ((View, BaseImageAndVideoModel) -> Unit)? = null)
    : RecyclerView.Adapter<BaseImageAndVideoViewHolder>() {
    private val holderHelper = ImageAndVideoHolderHelper(context)
    private var models: List<BaseImageAndVideoModel> = emptyList()

    override fun getItemCount(): Int = models.size

    /**
     * An empty list yields view type -1; otherwise the helper picks the type from the model at
     * that position.
     */
    override fun getItemViewType(position: Int) =
            models.takeIf { it.isNotEmpty() }?.let { holderHelper.getViewType(it[position]) } ?: -1

    fun setData(newModels: List<BaseImageAndVideoModel>) {
        // The diff must be computed while models still holds the old list, and items are matched
        // by their id.
        dispatchChanges(DiffCallback(models, newModels, BaseImageAndVideoModel::id))
        models = newModels
    }

    override fun onBindViewHolder(holder: BaseImageAndVideoViewHolder, position: Int) {
        // Binding is skipped when the list is empty.
        models.takeIf { it.isNotEmpty() }?.let { holderHelper.bind(holder, it[position], onClick) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseImageAndVideoViewHolder {
        return holderHelper.getHolder(parent, viewType)
    }
}
