/*
 * Serves as the base for search result rows: subclasses implement onBind, and textHighlight
 * colours the matching parts of a string with a themed color before putting it in a TextView.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.utility.utils.attrColor
import android.view.View

abstract class BaseResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun onBind(searchResult: BaseSearchResult, position: Int)

    protected fun textHighlight(str: String, key: String, textView: TextView) {
        val highlightTextColor = attrColor(itemView.context, R.attr.TP_color_normal)
        val text = SpannableString(str)
        // Matching ignores case, and each search restarts at the end of the last match, so matches
        // never overlap. For "abcABC" and "bc" the spans cover 1..3 and 4..6.
        var spanIndex = str.indexOf(key, 0, true)
        while (spanIndex > -1) {
            val end = spanIndex + key.length
            text.setSpan(ForegroundColorSpan(highlightTextColor), spanIndex, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanIndex = str.indexOf(key, end, true)
        }
        textView.text = text
    }

    protected fun textHighlight(str: String, keys: ArrayList<String>, textView: TextView) {
        val text = SpannableString(str)
        val highlightTextColor = attrColor(itemView.context, R.attr.TP_color_normal)
        // Each key is searched separately in the original string, so matches from different keys
        // may overlap and all of them get colored.
        keys.forEach { key ->
            var spanIndex = str.indexOf(key, 0, true)
            while (spanIndex > -1) {
                val end = spanIndex + key.length
                text.setSpan(ForegroundColorSpan(highlightTextColor), spanIndex, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spanIndex = str.indexOf(key, end, true)
            }
        }
        textView.text = text
    }
}
