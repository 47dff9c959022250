/*
 * Shows a full-screen popup that lists share targets in a horizontal RecyclerView; picking one
 * starts that entry's intent and closes the popup. The init block inflates the layout, wires the
 * cancel button, builds the adapter and gives it the intent list, then sets the window's size,
 * focus and background. A touch listener on the root dismisses the popup when a finger lifts above
 * the content container, so the space over the sheet acts as a close area.
 */
package com.syvonix.finochat.mine.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.baseAdapter
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.model.share.ShareIntentWrapper
import com.syvonix.finochat.widget.ShareViewHolder

class SharePopupWindow(context: Context, intents: List<ShareIntentWrapper>) :
    PopupWindow(context) {

    private val shareIntentAdapter: BaseAdapter<ShareIntentWrapper>

    init {
        // The layout root must be a ViewGroup; otherwise the safe cast yields null and the !!
        // throws during construction.
        val root = (LayoutInflater.from(context).inflate(R.layout.popup_window_share, null) as? ViewGroup)!!
        val container: ViewGroup = root.findViewById(R.id.ll_container)
        val rvShare: RecyclerView = root.findViewById(R.id.rv_share)
        val cancel: TextView = root.findViewById(R.id.tv_cancel)

        cancel.setOnClickListener {
            dismiss()
        }

        rvShare.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        shareIntentAdapter = rvShare.baseAdapter<ShareIntentWrapper> {
            // Each row is bound from its wrapper, and a tap launches that wrapper's intent from
            // the popup's context before dismissing.
            item(R.layout.fc_item_share, ::ShareViewHolder, { shareIntentWrapper, _ ->
                bind(shareIntentWrapper)
            }, onClick = { data, _ ->
                context.startActivity(data.intent)
                dismiss()
            })
        }

        rvShare.adapter = shareIntentAdapter

        shareIntentAdapter.setData(intents)
        contentView = root

        isOutsideTouchable = true
        // A focusable popup takes key events, so Back dismisses it.
        isFocusable = true
        height = WindowManager.LayoutParams.MATCH_PARENT
        width = WindowManager.LayoutParams.MATCH_PARENT
        animationStyle = R.style.popup_anim

        val cd = ColorDrawable(0x60000000)
        setBackgroundDrawable(cd)
        // Tapping above the content area closes the popup
        root.setOnTouchListener { _, event ->
            val top = container.top
            val y = event.y
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                if (y < top) {
                    dismiss()
                }
            }
            // Returning true consumes ACTION_DOWN, which is what lets the later ACTION_UP of the
            // same gesture reach this listener.
            true
        }
    }
}
