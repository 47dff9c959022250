/*
 * Lets the user drag the current page view downward to dismiss it, shrinking the view and fading
 * the black window background as it goes. onInterceptTouchEvent takes over a gesture that moves
 * more than 50 px down while staying within 50 px sideways. onTouchEvent then sends each move to
 * moveView, which translates, scales and recolours. On release, a fast downward fling or a long
 * enough drag calls onClose; otherwise resetReviewState animates the view back. currentStatus goes
 * NORMAL → MOVING → RESUMING → NORMAL, and setCurrentShowView must supply the view before any drag
 * can happen.
 */
package com.syvonix.finochatmessage.chat.widget

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.chat.adapter.ImageVideoViewerAdapter
import kotlin.math.max
import kotlin.math.min

class DragViewPager : ViewPager, View.OnClickListener {
    companion object {
        /**
         * Threshold in raw pixels, not dp, measured from the touch-down point on each axis.
         */
        private const val DRAG_GAP_PX = 50

        /**
         * While RESUMING, both touch handlers shut input out until the return animation finishes.
         */
        private const val STATUS_NORMAL = 0
        private const val STATUS_MOVING = 1 //滑动进行中
        private const val STATUS_RESUMING = 2 //滑动结束后的回弹中

        /**
         * Floor for the scale factor, so the view never shrinks below 30% however far it is
         * dragged.
         */
        private const val MIN_SCALE_SIZE = 0.3f
        private const val BACK_DURATION = 300

        private const val TAG = "DragViewPager"
    }

    /**
     * Raw screen coordinates of the touch-down; they are the origin that translations are measured
     * from, and they are set in both touch handlers.
     */
    private var mDownX: Float = 0.toFloat()
    private var mDownY: Float = 0.toFloat()
    /**
     * The view that is dragged. Without it, moveView does nothing and no drag is intercepted.
     */
    private var currentShowView: View? = null
    private var currentStatus: Int = STATUS_NORMAL
    /**
     * Kept up to date by the page change listener, so a vertical drag does not start while pages
     * are being swiped sideways.
     */
    internal var currentPageStatus = SCROLL_STATE_IDLE
    /**
     * Display height read once in the constructor. It sets the scale, fade and dismiss-distance
     * rules.
     */
    private var screenHeight: Int = 0
    private var mVelocityTracker: VelocityTracker? = null
    private var eventCallback: IEventCallback? = null


    /**
     * Places the view at the offset from origin to (x, y). The first call from NORMAL fires
     * onStartMoving; calls during RESUMING do not fire it again.
     */
    private fun moveView(x: Float, y: Float, originX: Float, originY: Float) {
        if (currentShowView == null) {
            return
        }
        if (currentStatus == STATUS_NORMAL) {
            eventCallback?.onStartMoving()
            currentStatus = STATUS_MOVING
        }
        val translateX = x - originX
        val translateY = y - originY
        var scaleSize = 1f
        var alphaPercent = 1f
        // Only a downward offset shrinks and fades the view. For example, with screenHeight 2000,
        // 500 px down gives scale 0.75 and alpha 0.5; an upward offset only translates.
        if (translateY > 0) {
            scaleSize = 1 - Math.abs(translateY) / screenHeight
            alphaPercent = 1 - Math.abs(translateY) / (screenHeight / 2)
        }
        currentShowView!!.translationX = translateX
        currentShowView!!.translationY = translateY
        scaleView(scaleSize)
        Log.d(TAG, "moveView alphaPercent : $alphaPercent")
        // alphaPercent goes below zero once the drag passes half the screen, so getBlackAlpha
        // clamps it to the 0..1 range.
        updateBackgroundColor(getBlackAlpha(alphaPercent))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false during the return animation means this gesture's later events are not
        // delivered here.
        if (currentStatus == STATUS_RESUMING) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mDownX = ev.rawX
                mDownY = ev.rawY
                addIntoVelocity(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                addIntoVelocity(ev)
                // The offset is signed, so an upward move never passes the threshold; a drag can
                // start only downward, but once MOVING it can follow the finger up.
                val absY = (ev.rawY - mDownY).toInt()
                if (absY <= DRAG_GAP_PX && currentStatus != STATUS_MOVING) {
                    return super.onTouchEvent(ev)
                }

                // A horizontal page drag that is already under way keeps the gesture, even past
                // the vertical threshold.
                if (currentPageStatus == SCROLL_STATE_DRAGGING || (absY <= DRAG_GAP_PX && currentStatus != STATUS_MOVING)) {
                    return super.onTouchEvent(ev)
                }
                moveView(ev.rawX, ev.rawY, mDownX, mDownY)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (currentStatus == STATUS_MOVING) {
                    val curX = ev.rawX
                    val curY = ev.rawY
                    val downX = mDownX
                    val downY = mDownY
                    // Velocity is in px/s and must be positive (downward) to count, while the
                    // distance test ignores direction. Example: screenHeight 2000 dismisses after
                    // more than 500 px.
                    if (computeYVelocity() >= 1200 || Math.abs(curY - downY) > screenHeight / 4) {
                        eventCallback?.onClose()
                        return super.onTouchEvent(ev)
                    }
                    // Not far or fast enough to dismiss, so the view is animated back to where the
                    // touch started.
                    resetReviewState(curX, curY, downX, downY)
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun scaleView(percent: Float) {
        // Clamps the factor to the range 0.3..1 and applies it to both axes.
        val curPercent = minOf(Math.max(percent, MIN_SCALE_SIZE), 1f)
        currentShowView!!.scaleX = curPercent
        currentShowView!!.scaleY = curPercent
    }

    private fun getBlackAlpha(alphaPercent: Float): Int {
        return Color.argb(
            (min(1f, max(0f, alphaPercent)) * 255).toInt(),
            0, 0, 0
        )
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Intercepting during the return animation keeps child views from getting touches
        // mid-animation.
        if (currentStatus == STATUS_RESUMING) {
            return true
        }
        if (adapter is ImageVideoViewerAdapter) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.d(TAG, "onInterceptTouchEvent:ACTION_DOWN")
                    mDownX = ev.rawX
                    mDownY = ev.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    Log.d(TAG, "onInterceptTouchEvent:ACTION_MOVE")
                    if (currentShowView == null) {
                        return super.onInterceptTouchEvent(ev)
                    }

                    val absX = (ev.rawX - mDownX).toInt()
                    val absY = (ev.rawY - mDownY).toInt()
                    // A mostly vertical downward move is taken over for dragging. Anything else is
                    // left to the ViewPager's normal horizontal intercept.
                    if (Math.abs(absX) <= DRAG_GAP_PX && absY > DRAG_GAP_PX) {
                        return true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    Log.d(TAG, "onInterceptTouchEvent:ACTION_UP")
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Animates one axis back to the origin over 300 ms, Y if it moved and otherwise X, and
     * interpolates the other axis so the view returns along a straight line.
     */
    private fun resetReviewState(curX: Float, curY: Float, realX: Float, realY: Float) {
        currentStatus = STATUS_RESUMING
        if (curY != realY) {
            val valueAnim = ValueAnimator.ofFloat(curY, realY)
            valueAnim.duration = BACK_DURATION.toLong()
            valueAnim.addUpdateListener { animation ->
                val animProgress = animation.animatedValue as Float
                // percent runs from 1 to 0. Example: cur (300, 800) and origin (100, 400) at
                // animProgress 600 give percent 0.5 and x 200.
                val percent = (animProgress - realY) / (curY - realY)
                moveView(percent * (curX - realX) + realX, animProgress, realX, realY)
                // The last frame lands exactly on the end value. moveView then restores
                // translation 0, scale 1 and alpha 1, and the state goes back to NORMAL.
                if (animProgress == realY) {
                    mDownY = 0f
                    mDownX = 0f
                    currentStatus = STATUS_NORMAL
                    eventCallback?.onResumed()
                }
            }
            valueAnim.start()
        } else if (curX != realX) {
            val valueAnim = ValueAnimator.ofFloat(curX, realX)
            valueAnim.duration = BACK_DURATION.toLong()
            valueAnim.addUpdateListener { animation ->
                val animProgress = animation.animatedValue as Float
                val percent = (animProgress - realX) / (curX - realX)
                moveView(animProgress, percent * (curY - realY) + realY, realX, realY)
                if (animProgress == realX) {
                    mDownY = 0f
                    mDownX = 0f
                    currentStatus = STATUS_NORMAL
                    eventCallback?.onResumed()
                }
            }
            valueAnim.start()
        } else {
            // Released exactly at the origin on both axes, which is treated as a close.
            eventCallback?.onClose()
        }
    }

    private fun addIntoVelocity(event: MotionEvent) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
        mVelocityTracker!!.addMovement(event)
    }

    /**
     * Units are pixels per second. The tracker is recycled after the read, so the next gesture
     * obtains a new one.
     */
    private fun computeYVelocity(): Float {
        var yVelocity = 0f
        if (mVelocityTracker != null) {
            mVelocityTracker!!.computeCurrentVelocity(1000)
            yVelocity = mVelocityTracker!!.yVelocity
            releaseVelocity()
        }
        return yVelocity
    }

    private fun releaseVelocity() {
        mVelocityTracker?.clear()
        mVelocityTracker?.recycle()
        mVelocityTracker = null
    }

    /**
     * Paints the activity window's decor view when the context is an Activity, and otherwise the
     * root view.
     */
    private fun updateBackgroundColor(color: Int) {
        (context as? Activity)?.window?.decorView?.setBackgroundColor(color)
            ?: rootView.setBackgroundColor(color)
    }

    fun setCurrentShowView(currentShowView: View) {
        this.currentShowView = currentShowView
        // Registering this as the listener makes a plain tap on the shown view call onClose.
        this.currentShowView?.setOnClickListener(this)
    }

    fun setEventCallback(iAnimClose: IEventCallback) {
        this.eventCallback = iAnimClose
    }

    override fun onClick(v: View) {
        eventCallback?.onClose()
    }

    /**
     * Starts with an opaque black background and tracks the pager's scroll state in
     * currentPageStatus.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        screenHeight = context.resources.displayMetrics.heightPixels
        updateBackgroundColor(Color.BLACK)

        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                currentPageStatus = state
            }

            // This method will be invoked when a new page becomes selected.
            override fun onPageSelected(position: Int) {

            }

            // This method will be invoked when the current page is scrolled
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }
        })
    }

    /**
     * onStartMoving fires once per drag, and onResumed fires when the return animation ends.
     * onClose fires on a dismiss fling or distance, a tap, or a release at the origin.
     */
    interface IEventCallback {
        fun onStartMoving()
        fun onResumed()
        fun onClose()
    }

    constructor(context: Context) : super(context) {
        screenHeight = context.resources.displayMetrics.heightPixels
        updateBackgroundColor(Color.BLACK)

        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                currentPageStatus = state
            }

            // This method will be invoked when a new page becomes selected.
            override fun onPageSelected(position: Int) {

            }

            // This method will be invoked when the current page is scrolled
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }
        })
    }
}
