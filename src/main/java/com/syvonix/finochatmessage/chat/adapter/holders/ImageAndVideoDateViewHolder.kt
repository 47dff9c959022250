/*
 * Shows the date header row in the image-and-video list; ImageAndVideoHolderHelper creates it for
 * items whose type is "date".
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.BaseImageAndVideoModel
import com.syvonix.finochatmessage.model.ImageAndVideoDateModel

class ImageAndVideoDateViewHolder(itemView: View) : BaseImageAndVideoViewHolder(itemView) {
    private val tvDate = itemView.findViewById<TextView>(R.id.tvDate)

    override fun onBind(model: BaseImageAndVideoModel, c: ((View, BaseImageAndVideoModel) -> Unit)?) {
        // Any other model returns early, leaving the date text from the previous bind.
        if (model !is ImageAndVideoDateModel) return
        tvDate.text = model.date
    }
}
