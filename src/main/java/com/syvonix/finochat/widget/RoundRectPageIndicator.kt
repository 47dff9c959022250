/*
 * RoundRectPageIndicator is a PageIndicator view that draws one rectangle per page of a bound
 * ViewPager, filling the current page's rectangle with the selected paint and the rest with the
 * unselected paint. Sizes and colors come from styled attributes read once in init. setViewPager
 * registers the view as a page change listener, and onPageSelected then updates the highlighted
 * page and redraws, forwarding every event to an optional extra listener. A pager must be bound
 * before setCurrentItem is called; until then onDraw draws nothing and measuring falls back to the
 * spec size.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.syvonix.finochat.sdkcommon.R

import com.viewpagerindicator.PageIndicator

import org.jetbrains.anko.dip

/**
 * Page indicator that draws a rounded rectangle for each page of the bound [ViewPager],
 * optionally centered horizontally.
 */
class RoundRectPageIndicator @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyle: Int = 0)
    : View(context, attrs, defStyle), PageIndicator {

    /**
     * This is the highlighted page index, set by onPageSelected and setCurrentItem. It can exceed
     * the page count after the adapter shrinks, which onDraw corrects.
     */
    private var mCurrentPage: Int = 0
    /**
     * This extra listener receives every page event this indicator gets, after the indicator's own
     * handling.
     */
    private var mListener: ViewPager.OnPageChangeListener? = null
    private var mViewPager: ViewPager? = null
    private val mPaintUnselected: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mPaintSelected: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var isCentered = true

    private var lineWidth: Float = 0f
    private var lineHeight: Float = 0f
    private var lineRoundRadius: Float = 0f
    private var gapWidth: Float = 0f

    private var selectedColor = android.R.color.holo_red_dark

    /**
     * This is a color int, not a resource id. Assigning it updates the unselected paint and
     * schedules a redraw.
     */
    var unSelectedColor = android.R.color.darker_gray
        set(value) {
            field = value
            mPaintUnselected.color = value
            invalidate()
        }

    init {

        // Defaults when an attribute is absent: rectangles 15dp wide and 3dp high, a 7dp corner
        // radius, a 4dp gap, selected blue and unselected gray.
        val attr = context.obtainStyledAttributes(attrs, R.styleable.RoundRectPageIndicator, defStyle, 0)

        setCentered(attr.getBoolean(R.styleable.RoundRectPageIndicator_rrpi_centered, true))
        setLineWidth(attr.getDimension(R.styleable.RoundRectPageIndicator_rrpi_rect_width, context.dip(15).toFloat()))
        setLineHeight(attr.getDimension(R.styleable.RoundRectPageIndicator_rrpi_rect_height, context.dip(3).toFloat()))
        setLineRoundRadius(attr.getDimension(R.styleable.RoundRectPageIndicator_rrpi_rect_radius, context.dip(7).toFloat()))
        setGapWidth(attr.getDimension(R.styleable.RoundRectPageIndicator_rrpi_gap_width, context.dip(4).toFloat()))
        setSelectedColor(attr.getColor(R.styleable.RoundRectPageIndicator_rrpi_selected_color, Color.BLUE))
        unSelectedColor = attr.getColor(R.styleable.RoundRectPageIndicator_rrpi_unSelected_color, Color.GRAY)
        // The TypedArray must not be read after recycle, so all attributes are read above first.
        attr.recycle()
    }

    private fun setCentered(isCentered: Boolean) {
        this.isCentered = isCentered
        invalidate()
    }

    private fun setGapWidth(gapWidth: Float) {
        this.gapWidth = gapWidth
        invalidate()
    }

    private fun setLineHeight(lineHeight: Float) {
        this.lineHeight = lineHeight
        invalidate()
    }

    private fun setLineRoundRadius(lineRoundRadius: Float) {
        this.lineRoundRadius = lineRoundRadius
        invalidate()
    }

    private fun setLineWidth(lineWidth: Float) {
        this.lineWidth = lineWidth
        invalidate()
    }

    private fun setSelectedColor(selectedColor: Int) {
        this.selectedColor = selectedColor
        this.mPaintSelected.color = selectedColor
        invalidate()
    }

    /**
     * EXACTLY uses the spec size, and AT_MOST caps lineHeight at it. For example, a 9px lineHeight
     * under AT_MOST 50 gives 9. UNSPECIFIED gives lineHeight truncated to an Int.
     */
    private fun measureHeight(measureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)
        when (specMode) {
            View.MeasureSpec.EXACTLY -> return specSize
            View.MeasureSpec.AT_MOST -> return Math.min(lineHeight.toInt(), specSize)
            else -> return lineHeight.toInt()
        }
    }

    /**
     * The content width is count rectangles plus the count-1 gaps between them. For example, 4
     * pages with lineWidth 45 and gapWidth 12 give 4*45 + 3*12 = 216px, capped at the spec size
     * under AT_MOST. Without a bound pager the spec size is used.
     */
    private fun measureWidth(measureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)
        when (specMode) {
            View.MeasureSpec.EXACTLY -> return specSize
            View.MeasureSpec.AT_MOST -> {
                mViewPager?.run {
                    val count = adapter!!.count
                    return Math.min((count * lineWidth + (count - 1) * gapWidth).toInt(), specSize)
                } ?: return specSize
            }
            else -> return mViewPager?.run {
                val count = adapter!!.count
                (count * lineWidth + (count - 1) * gapWidth).toInt()
            } ?: specSize
        }
    }

    /**
     * This only redraws. The page count is re-read in onDraw, but no new measure pass is
     * requested.
     */
    override fun notifyDataSetChanged() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var curPage = mCurrentPage

        // Nothing is drawn until a pager is bound.
        val viewPager = mViewPager ?: return

        val count = viewPager.adapter?.count ?: 0

        // Nothing to draw if there are no pages
        if (count == 0) {
            return
        }

        // Current page is out of range: move to the last page instead of drawing
        if (curPage >= count) {
            // This frame is skipped. setCurrentItem moves the pager to the last page, stores that
            // index and invalidates, so the next draw highlights it.
            setCurrentItem(count - 1)
            return
        }

        // Draw one rounded rect per page
        if (isCentered) {
            // The row is centered by subtracting its total width from the view width. For example,
            // width 300, 4 pages, lineWidth 45 and gap 12 give a total of 4*57-12 = 216, a start
            // of (300-216)/2 = 42, and rectangles at 42, 99, 156 and 213.
            val widthPlus = (lineWidth + gapWidth)
            val rectStart = (width - (count * widthPlus - gapWidth)) / 2.0f + 0f
            for (iLoop in 0 until count) {
                val l: Float = rectStart + iLoop * widthPlus
                val r = l + lineWidth
                // drawRoundRect with float coordinates needs API 21. Older versions draw
                // square-cornered rectangles of the same size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(l, 0f, r, 0f + lineHeight,
                            lineRoundRadius, lineRoundRadius,
                            if (curPage == iLoop) mPaintSelected else mPaintUnselected)
                } else {
                    canvas.drawRect(l, 0f, r, 0f + lineHeight,
                            if (curPage == iLoop) mPaintSelected else mPaintUnselected)
                }
            }
        } else {
            // When not centered, the first rectangle starts at x 0 and each next one sits
            // lineWidth+gapWidth further right.
            val widthPlus = (lineWidth + gapWidth)
            val rectStart = 0f
            for (iLoop in 0 until count) {
                val l: Float = rectStart + iLoop * widthPlus
                val r = l + lineWidth
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(l, 0f, r, 0f + lineHeight,
                            lineRoundRadius, lineRoundRadius,
                            if (curPage == iLoop) mPaintSelected else mPaintUnselected)
                } else {
                    canvas.drawRect(l, 0f, r, 0f + lineHeight,
                            if (curPage == iLoop) mPaintSelected else mPaintUnselected)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onPageScrollStateChanged(state: Int) {
        mListener?.onPageScrollStateChanged(state)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        mListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    /**
     * The stored index drives which rectangle onDraw paints with the selected paint.
     */
    override fun onPageSelected(position: Int) {
        mCurrentPage = position
        mListener?.onPageSelected(position)
        invalidate()
    }

    /**
     * This throws before a pager is bound. Otherwise it moves the pager and also stores the index
     * directly, so the redraw shows it even before any page event arrives.
     */
    override fun setCurrentItem(item: Int) {
        if (mViewPager == null) {
            throw IllegalStateException("ViewPager has not been bound.")
        }
        mViewPager!!.setCurrentItem(item)
        mCurrentPage = item
        invalidate()
    }

    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        mListener = listener
    }

    override fun setViewPager(viewPager: ViewPager) {
        // Rebinding the same pager returns early, so the listener is not registered twice.
        if (mViewPager === viewPager) {
            return
        }
        if (mViewPager != null) {
            // Only this indicator is removed from the old pager. Its other listeners stay.
            mViewPager!!.removeOnPageChangeListener(this)
        }
        // An adapter is required because measureWidth dereferences the adapter with !!.
        if (viewPager.adapter == null) {
            throw IllegalStateException("ViewPager does not have adapter instance.")
        }

        mViewPager = viewPager
        mViewPager!!.addOnPageChangeListener(this)
    }

    /**
     * The initial position is applied after binding, since setCurrentItem throws without a pager.
     */
    override fun setViewPager(view: ViewPager, initialPosition: Int) {
        setViewPager(view)
        setCurrentItem(initialPosition)
    }
}
