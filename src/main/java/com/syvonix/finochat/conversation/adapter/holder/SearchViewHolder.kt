/*
 * Row that opens the search screen when tapped, whatever model it is given.
 */
package com.syvonix.finochat.conversation.adapter.holder

import android.app.Activity
import android.content.Context
import android.view.View

import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.sdk.FinoChatClient

import org.gallarel.androidsdk.MXSession

class SearchViewHolder(itemView: View, val context: Context, session: MXSession) : BaseViewHolder(itemView, context, session) {

    override fun onBind(model: BaseModel) {
        // The stored context must be an Activity, because it is cast when the row is clicked.
        itemView.setOnClickListener {
            FinoChatClient.getInstance().chatUIManager()
                    .startSearch(context as Activity)
        }
    }
}
