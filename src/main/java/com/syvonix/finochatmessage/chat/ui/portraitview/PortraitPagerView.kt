/*
 * A panel that pages through portraits, one prebuilt PortraitView per Portrait, inside a ViewPager
 * flanked by left and right arrow views. setData builds the page views and hands them to the
 * adapter. Page-selection callbacks and setData both run checkArrowState, so the arrows are
 * enabled only where a move is possible. Arrow clicks move one page with smooth scrolling.
 * showOrHide slides the whole view in or out with a one-second linear translation.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.portraitview.bean.Portrait
import com.jakewharton.rxbinding2.view.clicks

import kotlinx.android.synthetic.main.view_portrait_pager.view.*

class PortraitPagerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val ANIMATION_DURATION = 100
    }

    // Holds the page views. initView assigns it during construction, so it is set before setData
    // or any page-change callback uses it.
    private lateinit var adapter: PortraitViewAdapter

    init {
        initView()
    }

    private fun initView() {
        View.inflate(context, R.layout.view_portrait_pager, this)

        // The bounds checks in gotoNextPage and gotoPreviousPage make presses at either end do
        // nothing, even if an arrow is still enabled.
        ivLeft.clicks().subscribe { gotoPreviousPage() }
        ivRight.clicks().subscribe { gotoNextPage() }
        // With count 0 the first branch applies, so both arrows start disabled until data arrives.
        checkArrowState(0, 0)
        adapter = PortraitViewAdapter()
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Reads the adapter's count at selection time, so the arrows reflect whatever data
                // setData last supplied.
                checkArrowState(adapter.count, position)
            }
        })

    }

    // Branch order matters: count < 2 is tested first, so a single page disables both arrows even
    // though index 0 is also count - 1. For count 3, index 0 gives left off and right on, index 1
    // gives both on, and index 2 gives left on and right off.
    private fun checkArrowState(count: Int, index: Int) {
        val setLeft = { enabled: Boolean ->
            ivLeft.isEnabled = enabled
        }
        val setRight = { enabled: Boolean ->
            ivRight.isEnabled = enabled
        }
        when {
            count < 2 -> {
                setLeft(false)
                setRight(false)
            }
            index == 0 -> {
                setLeft(false)
                setRight(true)
            }
            index == count - 1 -> {
                setLeft(true)
                setRight(false)
            }
            else -> {
                setLeft(true)
                setRight(true)
            }
        }
    }

    private fun createAnimator(fromHeight: Int, toHeight: Int): ValueAnimator {
        val animator = ValueAnimator.ofInt(fromHeight, toHeight)
        animator.addUpdateListener {
            val animatedHeight = it.animatedValue as Int
            val lp = layoutParams
            (lp as LayoutParams).height = animatedHeight
            requestLayout()
        }
        return animator
    }

    private fun gotoNextPage() {
        val next = viewPager.currentItem + 1
        if (next < adapter.count) {
            viewPager.setCurrentItem(next, true)
        }
    }

    private fun gotoPreviousPage() {
        val previous = viewPager.currentItem - 1
        if (previous > -1) {
            viewPager.setCurrentItem(previous, true)
        }
    }

    // Slides the view down by its own height. Visibility becomes GONE only when the animation
    // ends, so the view keeps its space for the whole second.
    private fun dismiss() {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_SELF, 1f
        )
        animation.duration = 1000
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                visibility = View.GONE
            }

            override fun onAnimationStart(p0: Animation?) {}
        })
        startAnimation(animation)
    }

    // Visibility must be VISIBLE before the animation starts. The view then slides from one
    // own-height above its place down into position.
    private fun show() {
        visibility = View.VISIBLE
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_SELF, -1f,
            Animation.RELATIVE_TO_PARENT, 0f
        )
        animation.duration = 1000
        animation.interpolator = LinearInterpolator()
        startAnimation(animation)
    }

    // A null or empty list is ignored, leaving the current pages and arrow states as they were.
    // Otherwise every portrait gets a new PortraitView, replacing all pages. Returns this so calls
    // can be chained.
    fun setData(data: ArrayList<out Portrait>?): PortraitPagerView {
        if (data != null && !data.isEmpty()) {
            val views = ArrayList<PortraitView>(data.size)
            data.forEach {
                views.add(PortraitView(context).setData(it))
            }
            adapter.setData(views)
            // Arrows follow the page the pager is showing after the data change.
            checkArrowState(data.size, viewPager.currentItem)
        }
        return this
    }

    // Chooses by current visibility. During a dismiss slide the view is still VISIBLE, so a call
    // then starts dismiss again rather than show.
    fun showOrHide() {
        if (visibility == View.VISIBLE) {
            dismiss()
        } else {
            show()
        }
    }

    // The page views themselves serve as the ViewPager's page objects, so the adapter can add,
    // identify and remove them directly.
    class PortraitViewAdapter : PagerAdapter() {

        private val portraitViews = ArrayList<PortraitView>()

        /**
         * Always clears first, so null empties the pager.
         */
        fun setData(views: List<PortraitView>?) {
            portraitViews.clear()
            views?.let {
                portraitViews.addAll(views)
            }
            notifyDataSetChanged()
        }

        /**
         * An identity check works because instantiateItem returns the very view it added.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun getCount(): Int = portraitViews.size

        /**
         * A view still in the list reports its current index. A view from earlier data reports
         * POSITION_NONE, so after notifyDataSetChanged the ViewPager drops that page and
         * instantiates the new one.
         */
        override fun getItemPosition(`object`: Any): Int {
            val index = portraitViews.indexOf(`object`)
            return if (index >= 0) index else PagerAdapter.POSITION_NONE
        }

        /**
         * Each position always maps to the same view instance. A view can have only one parent, so
         * it must have been removed through destroyItem before it is added again.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(portraitViews[position])
            return portraitViews[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
