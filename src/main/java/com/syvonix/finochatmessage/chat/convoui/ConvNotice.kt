/*
 * A dismissible banner that shows a message on a chosen background colour and hides itself either
 * at once or after a delay given in seconds. The close icon hides it immediately. One shared hide
 * task is cancelled before any new one is scheduled, so only the latest notice's timer can hide
 * the view.
 */
package com.syvonix.finochatmessage.chat.convoui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochatmessage.R

class ConvNotice
    @JvmOverloads constructor(
            context: Context,
            attrs: AttributeSet? = null,
            defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    init {
        View.inflate(context, R.layout.layout_conv_notice, this)
        // The listener runs only on a later click, after construction, when hideRunnable has been
        // initialised.
        findViewById<ImageView>(R.id.convNoticeClose).setOnClickListener {
            close()
        }
    }

    private val hideRunnable = Runnable {
        visibility = View.GONE
    }

    fun close(delay: Int = 0) {
        // Cancels a pending hide so an earlier notice's timer cannot hide a newer one.
        removeCallbacks(hideRunnable)
        if (delay == 0) {
            visibility = View.GONE
        } else {
            // The delay is in seconds: 3 becomes 3000 ms.
            postDelayed(hideRunnable, (delay * 1000).toLong())
        }
    }

    fun showNotice(message: String, delay: Int, color: Int = Color.WHITE) {
        visibility = View.VISIBLE
        findViewById<TextView>(R.id.convNoticeText).text = message
        findViewById<RelativeLayout>(R.id.convNoticeContainer).setBackgroundColor(color)
        // A delay of 0 hides the notice immediately after it is shown.
        close(delay)
    }
}
