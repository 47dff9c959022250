/*
 * Smooth scrolls in the message list with a cap on how long long-distance scrolls take, taking
 * scroll direction from the fragment's layout manager.
 */
package com.syvonix.finochatmessage.chat.ui

import android.content.Context
import android.graphics.PointF

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller

internal class MessageListLayoutManager(
        private val fragment: MessageListFragment,
        context: Context?,
        orientation: Int,
        reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {

            // Long distances are scrolled in the time of a 2000px scroll
            override fun calculateTimeForScrolling(dx: Int): Int {
                // A 10000px scroll is timed like a 2000px one, while 8000px or less keeps its own
                // duration.
                val newDx = if (dx > 8000) 2000 else dx
                return super.calculateTimeForScrolling(newDx)
            }

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // Scroll direction comes from the fragment's messageListLayoutManager rather than
                // from this scroller.
                return fragment.messageListLayoutManager.computeScrollVectorForPosition(targetPosition)
            }
        }
        // The target must be set before starting, so the scroller knows which row to stop on.
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
