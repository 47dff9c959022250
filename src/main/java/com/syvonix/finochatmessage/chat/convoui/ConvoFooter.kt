/*
 * A conversation footer showing a single line of text, whose colour is given as a colour string.
 */
package com.syvonix.finochatmessage.chat.convoui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R

class ConvoFooter(context: Context) : RelativeLayout(context) {
    private val text: TextView

    init {
        View.inflate(context, R.layout.view_convo_notice_footer, this)
        text = findViewById<View>(R.id.convo_footer_text) as TextView
    }

    /**
     * Returns itself so calls can be chained.
     */
    fun setText(str: String): ConvoFooter {
        text.text = str
        return this
    }

    fun setTextColor(color: String) {
        try {
            // An unrecognised colour string makes parseColor throw; the error is logged and the
            // previous colour stays.
            text.setTextColor(Color.parseColor(color))
        } catch (e: Exception) {
            Log.e("ConvoFooter", "setTextColor(" + color + ") -> " + e.message)
        }

    }
}
