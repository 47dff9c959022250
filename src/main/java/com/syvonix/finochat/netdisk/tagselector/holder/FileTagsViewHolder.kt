/*
 * Shows a tag row whose label is the tag name after "fino@" plus a count, and opens
 * TagsSelectorActivity for that tag when the row is tapped.
 */
package com.syvonix.finochat.netdisk.tagselector.holder

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.model.contact.Tag
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.tagselector.TagsSelectorActivity

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

class FileTagsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val name: TextView by lazy {
        itemView.findViewById<TextView>(R.id.tagName)
    }

    fun onBind(activity: RxAppCompatActivity, tag: Tag, index: Int, preSelected: ArrayList<String>) {
        // For example, tag "fino@team" with index 2 and 5 members shows "team(2/5)"; a tag without
        // "fino@" is shown whole, and members must not be null.
        name.text = "${tag.tag.substringAfter("fino@")}($index/${tag.members!!.size})"
        itemView.setOnClickListener {
            // The result comes back to the activity's onActivityResult under request code 256.
            activity.startActivityForResult(Intent(activity, TagsSelectorActivity::class.java).apply {
                putExtra("EXTRA_DATA", tag)
                putExtra("EXTRA_DATA_SELECTED", preSelected)
            }, 256)
        }
    }

}
