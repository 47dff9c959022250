/*
 * Binds a general search result into a row with a type-based icon, a title and a description. Both
 * icons are drawable resources loaded through Glide.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.CommonSearchResult

class CommonResultHolder(itemView: View) : BaseResultHolder(itemView) {
    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val title: TextView = itemView.findViewById(R.id.tv_title)
    private val description: TextView = itemView.findViewById(R.id.tv_description)

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        searchResult as CommonSearchResult

        // Only the exact type "knowledge_base" gets its own icon; any other type, including null,
        // falls back to the default image.
        if (searchResult.type == "knowledge_base") {
            Glide.with(avatar.context).load(R.drawable.zhi_n).into(avatar)
        } else {
            Glide.with(avatar.context).load(R.drawable.def_url_image).into(avatar)
        }
        // Title and description are copied straight from the result, with no highlighting.
        title.text = searchResult.title
        description.text = searchResult.description
    }
}
