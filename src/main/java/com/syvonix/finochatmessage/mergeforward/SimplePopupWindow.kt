/*
 * Shows a full-screen, focusable popup over a translucent backdrop. Each direct child of the item
 * container reports its view id to the listener when clicked. Releasing a touch above that
 * container dismisses the popup.
 */
package com.syvonix.finochatmessage.mergeforward

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.syvonix.finochatmessage.R

class SimplePopupWindow(context: Context, private val listener: (Int) -> Unit) : PopupWindow(context), View.OnClickListener {

    init {
        val contentView = (LayoutInflater.from(context).inflate(R.layout.fino_popup_combine_forward, null) as? ViewGroup)!!
        val llPop = contentView.findViewById<ViewGroup>(R.id.ll_pop)
        setContentView(contentView)
        isOutsideTouchable = true
        isFocusable = true
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0x60000000))
        // Only direct children get the click listener, so views nested deeper in the container do
        // not report clicks themselves.
        for (i in 0 until llPop.childCount) {
            (llPop.getChildAt(i)).setOnClickListener(this)
        }
        // Tapping the dimmed area above the item container dismisses the popup
        contentView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                val y = llPop.top
                val rawY = event.y
                if (event.actionMasked == MotionEvent.ACTION_UP && rawY < y) {
                    dismiss()
                }
                // Consuming every event, including the first ACTION_DOWN, is what makes the later
                // ACTION_UP arrive here.
                return true
            }
        })
    }

    override fun onClick(v: View?) {
        // The clicked view's id is passed on unchanged, and the caller tells the items apart by
        // that id.
        listener.invoke(v!!.id)
    }
}
