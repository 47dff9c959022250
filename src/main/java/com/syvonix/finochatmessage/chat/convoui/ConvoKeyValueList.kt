/*
 * A vertical list that gets one inflated key and value row per call, in call order. Each row's key
 * is shortened and gets a colon, and colours given as strings are applied only when they parse.
 */
package com.syvonix.finochatmessage.chat.convoui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.finochatmessage.R

class ConvoKeyValueList(context: Context) : LinearLayout(context) {

    fun addItem(key: String?, value: String?, keyColor: String? = null, valueColor: String? = null) {
        // Inflating with no parent ignores the row root's layout attributes, so addView gives it
        // default wrap-content parameters.
        val item = View.inflate(context, R.layout.item_convo_notice_content_kv, null)
        val keyView = item.findViewById<TextView>(R.id.convo_notice_content_key)
        val valueView = item.findViewById<TextView>(R.id.convo_notice_content_value)
        if (key != null) {
            // Keys are cut to four characters and end in a full-width colon: "Amount" becomes
            // "Amou：".
            keyView.text = "${key.take(4)}："
        }
        // A null key or value leaves that view's text as the layout defines it.
        if (value != null) {
            valueView.text = value
        }
        if (keyColor != null) {
            // An unparseable colour is silently ignored, leaving the default text colour.
            try {
                keyView.setTextColor(Color.parseColor(keyColor))
            } catch (e: Exception) {
            }
        }
        if (valueColor != null) {
            try {
                valueView.setTextColor(Color.parseColor(valueColor))
            } catch (e: Exception) {
            }
        }
        addView(item)
    }
}
