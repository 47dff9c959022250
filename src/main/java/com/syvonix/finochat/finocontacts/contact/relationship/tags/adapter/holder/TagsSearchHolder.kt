/*
 * Binds one search result row: it shows the name with each case-insensitive occurrence of the
 * keyword colored, hides the divider on the last row, and reports clicks with that row's name. The
 * coloring routine sits in the companion, so it can run without a holder.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter.holder

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter.OnResultClickListener
import com.syvonix.utility.utils.attrColor

class TagsSearchHolder(itemView: View, val listener: OnResultClickListener?) : RecyclerView.ViewHolder(itemView) {

    private val nameView = itemView.findViewById<TextView>(R.id.name)
    private val divider = itemView.findViewById<View>(R.id.divider)
    /**
     * Serves only as a color source; each match gets a fresh span copy, because one span object
     * can mark just one range.
     */
    private val colorSpan = ForegroundColorSpan(itemView.context.attrColor(R.attr.TP_color_normal))

    fun onBind(name: CharSequence, isLast: Boolean, keyWord: String) {
        nameView.text = name
        textHighlight(name.toString(), keyWord, nameView, colorSpan)
        divider.visibility = if (isLast) View.GONE else View.VISIBLE
        itemView.setOnClickListener {
            listener?.onChoose(name)
        }
    }

    companion object {
        fun textHighlight(str: String, keyText: String, textView: TextView, span: ForegroundColorSpan) {
            var index = str.indexOf(keyText, 0, true)
            if (index > -1) {
                val ss = SpannableStringBuilder(str)
                // Search resumes one past each match start, so overlapping matches are all
                // colored: "aa" in "aaa" marks 0–2 and 1–3.
                while (index > -1) {
                    ss.setSpan(ForegroundColorSpan(span.foregroundColor), index, index + keyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    index = str.indexOf(keyText, index + 1, true)
                }
                textView.text = ss
            } else {
                textView.text = str
            }
        }
    }
}
