/*
 * ShareViewHolder is a RecyclerView row holder that shows one share target's icon and display name
 * from a ShareIntentWrapper.
 */
package com.syvonix.finochat.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.model.share.ShareIntentWrapper
import com.syvonix.finochat.sdkcommon.R

class ShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Both views are looked up by id on every bind, since no references are cached.
     */
    fun bind(data: ShareIntentWrapper) {
        itemView.findViewById<ImageView>(R.id.iv_share_icon).setImageDrawable(data.icon)
        itemView.findViewById<TextView>(R.id.tv_share_name).text = data.name
    }
}
