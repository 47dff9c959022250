/*
 * Renders tag results as chips in a FlowLayout and reacts to taps according to the hosting
 * activity's selection mode. list is the displayed data, while rawList keeps the last full set
 * from notifyNewData. That lets notifySelecting rebuild the display by subtracting tags already
 * picked. In overlay or removal mode, a tap hands the tag to the activity, drops it from the
 * display and posts an RxBus event. In default mode, a tap opens the user preview.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.adapter

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterCallback
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedModeNotifyJust
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.ViewDataHolder
import com.syvonix.finochat.finocontacts.contact.tags.advanced.views.AdvancedFilterActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools.TagResultComparator
import com.syvonix.finochat.finocontacts.contact.tags.preview.view.TagsUsersPreviewActivity
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.repository.eventbus.RxBus
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import java.util.Collections

class TagsPreviewAdapter(
    private val activity: Activity,
    private val type: String?,
    private val list: ArrayList<TagResult> = ArrayList()
) : TagAdapter<TagResult>(list) {

    private val inflater = activity.layoutInflater
    private val rawList = ArrayList<TagResult>()

    /**
     * Resolved once on first use. It is null when the activity does not implement
     * AdvancedFilterCallback; every mode is then null, so taps fall into the empty branch.
     */
    private val mCallback: AdvancedFilterCallback? by lazy {
        if (activity is AdvancedFilterCallback) {
            activity
        } else {
            null
        }
    }

    private val tagColorCust = Color.parseColor("#666666")

    private fun onViewClick(view: View?) {
        if (view == null) return
        // The holder is attached in getView. A view without it yields a null result, and that null
        // is still passed on to onSelected or the preview.
        val data = view.tag as ViewDataHolder?
        val result = data?.tagResult
        val mode = mCallback?.mode
        when {
            mode != null && mode == AdvancedFilterActivity.SELECTING_MODE_OVERLAY || mode != null && mode == AdvancedFilterActivity.SELECTING_MODE_REMOVAL -> {
                mCallback?.let {
                    it.onSelected(result)
                    list.remove(result)
                    notifyDataChanged()
                    // The event carries this adapter's type, and falls back to TYPE_SYSTEM when
                    // none was given.
                    RxBus.post(AdvancedModeNotifyJust(type ?: "TYPE_SYSTEM"))
                }

            }
            mode != null && mode == AdvancedFilterActivity.SELECTING_MODE_DEFAULT -> {
                TagsUsersPreviewActivity.start(activity, result?.result, result?.tag)
            }
            else -> {
            }
        }

    }

    /**
     * A null list leaves the current data untouched. Only list is sorted, so rawList keeps the
     * incoming order.
     */
    fun notifyNewData(list: List<TagResult>?) {
        if (list == null) return
        this.list.clear()
        this.list.addAll(list)
        this.rawList.clear()
        this.rawList.addAll(list)
        Collections.sort(this.list, TagResultComparator())
        notifyDataChanged()
    }

    /**
     * Starts again from rawList, so tags removed by earlier taps return unless they are still keys
     * in the callback's data. Mode 1 subtracts overlayData keys, mode 2 subtracts removalData
     * keys, and any other mode shows everything.
     */
    fun notifySelecting() {
        list.clear()
        list.addAll(rawList)
        val calculateList: ArrayList<TagResult>
        when (mCallback?.mode) {
            1 -> {
                calculateList = ArrayList()
                mCallback?.overlayData?.keys?.let {
                    calculateList.addAll(it)
                }
                list.removeAll(calculateList)
            }
            2 -> {
                calculateList = ArrayList()
                mCallback?.removalData?.keys?.let {
                    calculateList.addAll(it)
                }
                list.removeAll(calculateList)
            }
            else -> {

            }
        }
        Collections.sort(this.list, TagResultComparator())
        notifyDataChanged()
    }

    override fun onSelected(position: Int, view: View?) {
        onViewClick(view)
    }

    /**
     * Deselecting runs the same handler as selecting, so every tap acts whatever the chip's
     * checked state.
     */
    override fun unSelected(position: Int, view: View?) {
        onViewClick(view)
    }

    override fun getView(parent: FlowLayout?, position: Int, t: TagResult): View {
        val view = inflater.inflate(
            R.layout.finocontacts_item_adv_filter_tag_preview,
            parent,
            false
        )
        val icon = view.findViewById<View>(R.id.tagIcon)
        // The icon shows in every mode except default, including when there is no callback and the
        // mode is null.
        icon.visibility = if (mCallback?.mode != AdvancedFilterActivity.SELECTING_MODE_DEFAULT) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val text = view.findViewById<TextView>(R.id.tagText)
        // For example, a tag with a three-element result list is formatted with its name and 3. A
        // missing tag becomes an empty name, and a missing result counts as 0.
        text.text = activity.getString(
            R.string.finocontacts_adv_filter_preview_tag,
            t.tag ?: "",
            (t.result?.size ?: 0)
        )
        if (t.type == TagResult.TAG_RESULT_TYPE_CUST || t.type == TagResult.TAG_RESULT_TYPE_SYS) {
            text.setTextColor(tagColorCust)
            text.background = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.finocontacts_shape_tags_cust)
        }
        view.tag = ViewDataHolder(t)
        return view
    }
}
