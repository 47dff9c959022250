/*
 * getItemOffsets reserves the space and onDraw paints into it. Both skip a row when isLast finds
 * its adapter position equal to itemCount - 1.
 */
package com.syvonix.finochat.mine.view

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws divider under every row but the last, across the list's width less its padding; without
 * a drawable the rows get no space and nothing is drawn.
 */
class DividerItemDecoration(private val divider: Drawable?) : RecyclerView.ItemDecoration() {

    private val bounds = Rect()

    /**
     * With 5 items, position 4 is last. With no adapter the target is -1, the position
     * RecyclerView reports for a child that has none.
     */
    private fun isLast(view: View, parent: RecyclerView): Boolean =
        parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider
        if (divider == null || isLast(view, parent)) {
            outRect.setEmpty()
        } else {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            parent.getDecoratedBoundsWithMargins(child, bounds)
            // Adding translationY makes the divider move with a row while it animates.
            val bottom = bounds.bottom + Math.round(child.translationY)
            // The drawable fills the reserved gap: its bottom edge sits on the row's decorated
            // bottom and its top sits one intrinsic height above.
            divider.setBounds(parent.paddingLeft, bottom - divider.intrinsicHeight, parent.width - parent.paddingRight, bottom)
            divider.draw(c)
        }
    }
}
