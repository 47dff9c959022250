/*
 * Shows a category row's name in its tvName label.
 */
package com.syvonix.finochat.conversation.adapter.holder

import android.content.Context
import android.view.View
import android.widget.TextView

import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.CateGoryModel

import org.gallarel.androidsdk.MXSession

class CategoryViewHolder(itemView: View, context: Context, session: MXSession) : BaseViewHolder(itemView, context, session) {

    override fun onBind(model: BaseModel) {
        // Models of other types are ignored, so the label keeps whatever it last showed.
        if (model !is CateGoryModel) {
            return
        }

        // The label is looked up on every bind rather than cached in a field.
        itemView.findViewById<TextView>(R.id.tvName)
                .text = model.name
    }
}
