/*
 * Base for every search-result row: each subclass binds one BaseSearchResult at a position and can
 * use textHighlight to colour the keyword in a label.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult

abstract class BaseResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * Colours every case-insensitive match of keyText with span's colour, making a new span
         * per match. The next search starts one character after the last match, so overlaps count:
         * "aaa" with key "aa" colours 0–2 and 1–3. With no match the plain string is set.
         */
        fun textHighlight(str: String, keyText: String, textView: TextView, span: ForegroundColorSpan) {
            var keyIndex = str.indexOf(keyText,0, true)
            if (keyIndex > -1) {
                val builder = SpannableStringBuilder(str)
                while (keyIndex > -1) {
                    val endIndex = keyIndex + keyText.length
                    builder.setSpan(ForegroundColorSpan(span.foregroundColor), keyIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    keyIndex = str.indexOf(keyText,keyIndex+1, true)
                }
                textView.text = builder
            } else {
                textView.text = str
            }
        }
    }

    abstract fun onBind(searchResult: BaseSearchResult, position: Int)
}
