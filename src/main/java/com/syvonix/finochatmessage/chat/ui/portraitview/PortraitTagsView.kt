/*
 * A horizontal strip of text tags shown through a RecyclerView. setData replaces the whole list in
 * one step. The adapter also offers single-tag insert and remove with per-item notifications, plus
 * clear.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.R

import kotlinx.android.synthetic.main.view_portrait_tags.view.*

class PortraitTagsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var adapter: PortraitTagsAdapter

    init {
        initView()
    }

    private fun initView() {
        View.inflate(context, R.layout.view_portrait_tags, this)
        // Horizontal orientation lays the tags out in a single scrolling row.
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvTags.layoutManager = layoutManager
        adapter = PortraitTagsAdapter(context)
        rvTags.adapter = adapter
    }

    // Passing true clears existing tags, so the strip shows exactly the given list, including any
    // duplicates in it.
    fun setData(tags: List<String>) {
        adapter.insert(tags, true)
    }

    class PortraitTagsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The tag TextView is looked up once per holder and reused on every bind.
         */
        var tvTag: TextView = itemView.findViewById(R.id.tvTag)

        fun onBind(tag: String) {
            tvTag.text = tag
        }
    }

    class PortraitTagsAdapter(context: Context) : RecyclerView.Adapter<PortraitTagsViewHolder>() {

        /**
         * Keeps display order. Only the single-tag insert checks for duplicates; the list insert
         * adds tags as given.
         */
        private val tags = ArrayList<String>()

        private val inflater = LayoutInflater.from(context)

        override fun onBindViewHolder(holder: PortraitTagsViewHolder, position: Int) {
            holder.onBind(tags[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortraitTagsViewHolder {
            val v = inflater.inflate(R.layout.item_portrait_tag, parent, false)
            return PortraitTagsViewHolder(v)
        }

        override fun getItemCount(): Int = tags.size

        /**
         * A tag already present is skipped. A new one goes to the end, so its index is size - 1;
         * inserting c into [a, b] notifies index 2.
         */
        fun insert(tag: String) {
            if (!tags.contains(tag)) {
                tags.add(tag)
                notifyItemInserted(tags.size - 1)
            }
        }

        /**
         * Removes only the first matching tag. A missing tag gives -1 and changes nothing.
         */
        fun remove(tag: String) {
            val index = tags.indexOf(tag)
            if (index != -1) {
                tags.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        /**
         * With refresh false the tags are appended to the current ones. Either way the whole list
         * is redrawn through notifyDataSetChanged.
         */
        fun insert(tagList: List<String>, refresh: Boolean) {
            if (refresh) {
                tags.clear()
            }
            tags.addAll(tagList)
            notifyDataSetChanged()
        }

        /**
         * An empty list triggers no notification.
         */
        fun clear() {
            if (!tags.isEmpty()) {
                tags.clear()
                notifyDataSetChanged()
            }
        }
    }
}
