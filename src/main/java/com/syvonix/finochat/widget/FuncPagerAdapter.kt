/*
 * Builds the "+" panel's ViewPager pages in code, without layout XML. getCount rounds the item
 * count up to whole pages. instantiateItem builds one page of ROWS weighted rows, each with
 * COLUMNS weighted cells, and maps every cell to an index in items. The page view itself is the
 * key object, which isViewFromObject compares by identity and destroyItem removes. Clicking a
 * filled cell hands its FuncItem to onItemClick.
 */
package com.syvonix.finochat.widget

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import org.jetbrains.anko.dip

/**
 * Pages of the "+" panel: up to 8 functions a page, in 2 rows of 4, each an icon over its name.
 */
class FuncPagerAdapter(
        private val items: List<FuncItem>,
        private val onItemClick: (FuncItem) -> Unit
) : PagerAdapter() {

    companion object {
        private const val COLUMNS = 4
        private const val ROWS = 2
        private const val PAGE_SIZE = COLUMNS * ROWS
    }

    override fun getCount(): Int {
        // Ceiling division: 9 items give (9 + 7) / 8 = 2 pages, 8 items give 1 page, and no items
        // give 0 pages.
        return (items.size + PAGE_SIZE - 1) / PAGE_SIZE
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view as its key, so identity is the right test here.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        for (row in 0 until ROWS) {
            val rowView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // A height of 0 with weight 1 splits the page height equally between the rows.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            }
            for (column in 0 until COLUMNS) {
                // Position in the flat item list. For page 1, row 1, column 2 this is 8 + 4 + 2 =
                // 14.
                val index = position * PAGE_SIZE + row * COLUMNS + column
                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    // A width of 0 with weight 1 gives all four cells an equal share of the row,
                    // empty cells included.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                }
                // Cells past the last item stay empty, so a short last page keeps the grid.
                items.getOrNull(index)?.let { item ->
                    cell.addView(ImageView(context).apply {
                        // dip converts 56 dp into pixels for this screen's density.
                        layoutParams = LinearLayout.LayoutParams(context.dip(56), context.dip(56))
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        setImageResource(item.icon)
                    })
                    cell.addView(TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = context.dip(6)
                        }
                        text = item.name
                        textSize = 12f
                        setTextColor(Color.parseColor("#666666"))
                        maxLines = 1
                    })
                    // Only filled cells get a click listener, so empty cells do nothing when
                    // tapped.
                    cell.setOnClickListener { onItemClick(item) }
                }
                rowView.addView(cell)
            }
            page.addView(rowView)
        }
        // The page has to be in the container before it is returned, because ViewPager displays
        // whatever instantiateItem added.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
