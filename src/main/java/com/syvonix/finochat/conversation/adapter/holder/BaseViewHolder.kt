/*
 * Gives each conversation-list row holder the context and session, and subclasses render a model
 * into the row through onBind.
 */
package com.syvonix.finochat.conversation.adapter.holder

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.conversation.model.BaseModel

import org.gallarel.androidsdk.MXSession

abstract class BaseViewHolder(
        itemView: View,
        var mContext: Context,
        var mSession: MXSession
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Receives any model type, so each subclass checks the type itself.
     */
    abstract fun onBind(model: BaseModel)
}
