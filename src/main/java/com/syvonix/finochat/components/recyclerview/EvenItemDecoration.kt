/*
 * Spaces grid items so that the outer edges and every gap between columns measure space, with a
 * space above each item.
 */
package com.syvonix.finochat.components.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)

        val space = space
        // Each item's left and right insets add up to perSpace; for example, 3 columns with space
        // 30 give perSpace 40 and left/right insets of 30/10, 20/20 and 10/30.
        val perSpace = (column + 1) * space / column
        val index = pos % column

        outRect.left = space * (index + 1) - index * perSpace
        outRect.right = perSpace * (index + 1) - (index + 1) * space
        outRect.top = space
    }
}
