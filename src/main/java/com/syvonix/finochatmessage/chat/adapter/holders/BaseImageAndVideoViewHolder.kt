/*
 * Declares the bind contract for image and video list items: a subclass renders a model and
 * receives an optional callback taking the view and model.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.model.BaseImageAndVideoModel

abstract class BaseImageAndVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun onBind(model: BaseImageAndVideoModel,
                        callback: ((View, BaseImageAndVideoModel) -> Unit)? = null)

}
