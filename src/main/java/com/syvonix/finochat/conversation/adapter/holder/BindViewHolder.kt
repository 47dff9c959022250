/*
 * Row holder built with the shared constructor, whose onBind accepts any BaseModel, checks only
 * for a NetworkModel and sets no views.
 */
package com.syvonix.finochat.conversation.adapter.holder

import android.content.Context
import android.view.View

import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.NetworkModel

import org.gallarel.androidsdk.MXSession

class BindViewHolder(itemView: View, context: Context, session: MXSession) : BaseViewHolder(itemView, context, session) {

    override fun onBind(model: BaseModel) {
        if (model is NetworkModel) {

        }
    }
}
