/*
 * Shows a full-screen popup whose container children act as menu entries, and reports the view id
 * of a tapped child to the callback passed at construction. The window setup and the
 * tap-above-container dismiss match the share popup: lifting a finger above the container's top
 * closes it.
 */
package com.syvonix.finochat.mine.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.view.forEach
import com.syvonix.finochat.mine.R

class SimplePopupWindow(context: Context, onItemClickListener: (Int) -> Unit) : PopupWindow(context),
    View.OnClickListener {

    private val listener: (Int) -> Unit = onItemClickListener

    init {
        val root = (LayoutInflater.from(context).inflate(R.layout.popup_window_qrcode, null) as? ViewGroup)!!
        val container = root.findViewById<ViewGroup>(R.id.ll_pop)
        contentView = root

        isOutsideTouchable = true
        isFocusable = true
        height = WindowManager.LayoutParams.MATCH_PARENT
        width = WindowManager.LayoutParams.MATCH_PARENT
        animationStyle = R.style.popup_anim

        val cd = ColorDrawable(0x60000000)
        setBackgroundDrawable(cd)

        // Only direct children of the container get the listener, so views nested inside them are
        // not wired separately and the reported id is always a direct child's.
        container!!.forEach {
            it.setOnClickListener(this)
        }

        // Tapping above the content area closes the popup
        root.setOnTouchListener { _, event ->
            val top = container.top
            val y = event.y
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                if (y < top) {
                    dismiss()
                }
            }
            true
        }
    }

    override fun onClick(v: View?) {
        // The popup stays open after a click; closing it is left to the callback.
        listener(v!!.id)
    }
}
