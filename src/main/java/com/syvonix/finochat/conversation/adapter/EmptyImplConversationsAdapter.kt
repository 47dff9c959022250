/*
 * Adapter that ignores every update, callback and bind call and always reports zero items.
 */
package com.syvonix.finochat.conversation.adapter

import android.view.ViewGroup

import com.syvonix.finochat.conversation.adapter.holder.BaseViewHolder
import com.syvonix.finochat.conversation.model.BaseModel

/**
 * Open, so a subclass can override only the calls it needs and inherit these no-ops for the rest.
 */
open class EmptyImplConversationsAdapter : AbstractConversationsAdapter<BaseViewHolder>() {
    override fun setData(models: List<BaseModel>) {
    }

    override fun showNetworkError() {
    }

    override fun hideNetworkError() {
    }

    override fun setEventCallback(callback: EventCallback) {
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    }

    override fun getItemCount(): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        TODO()
    }

}
