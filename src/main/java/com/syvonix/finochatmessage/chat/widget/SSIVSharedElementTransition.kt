/*
 * Animates a shared-element move of a SubsamplingScaleImageView by changing its zoom scale and
 * centre point, not its bounds. The start and end captures both store the view's layout box under
 * one key. createAnimator compares the two boxes and returns null, meaning no animation, when
 * either box or the image's source size is empty. Otherwise it interpolates three named floats on
 * one timeline, and every frame passes them to setScaleAndCenter.
 */
package com.syvonix.finochatmessage.chat.widget

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.transition.Transition
import android.transition.TransitionValues
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

@TargetApi(21)
class SSIVSharedElementTransition(context: Context, attrs: AttributeSet) :
    Transition(context, attrs) {

    init {
        // Only views of this class are targeted, so other views in the scene get no captured
        // values.
        addTarget(SubsamplingScaleImageView::class.java)
    }

    /**
     * Stores the layout bounds relative to the parent, and does nothing when values is null. Both
     * capture phases use it, so the start and end boxes can be compared directly.
     */
    private fun captureValues(values: TransitionValues?) {
        values?.values?.put(
            PROP_NAME_RECT,
            Rect(values.view.left, values.view.top, values.view.right, values.view.bottom)
        )
    }

    override fun captureEndValues(values: TransitionValues?) {
        captureValues(values)
    }

    override fun captureStartValues(values: TransitionValues?) {
        captureValues(values)
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        if (null == startValues || null == endValues)
            return null
        // Only the start view's type is checked, and that is the view the animator drives.
        val view = startValues.view as? SubsamplingScaleImageView ?: return null
        val sWidth = view.sWidth
        val sHeight = view.sHeight
        // The source size stays zero until an image is loaded, and this guard also stops the scale
        // division below from dividing by zero.
        if (sWidth <= 0 || sHeight <= 0)
            return null
        val rect0 = startValues.values[PROP_NAME_RECT] as Rect
        val start0 = rect0.width()
        val start1 = rect0.height()
        if (start0 <= 0 || start1 <= 0)
            return null
        val rect: Rect = endValues.values[PROP_NAME_RECT] as Rect
        val end0 = rect.width()
        val end1 = rect.height()
        if (end0 <= 0 || end1 <= 0)
            return null

        // When the box shrinks in both width and height and the view has no tag, the view is
        // hidden before the animator is built.
        if (rect0.width() > rect.width() && rect0.height() > rect.height())
            if (null == view.tag)
                view.visibility = View.GONE

        // Scale comes from width alone. For example, a start width of 540 and an end width of 1080
        // with sWidth 1080 animate the scale from 0.5 to 1.0.
        val scale0 = start0 / sWidth.toFloat()
        val scale1 = end0 / sWidth.toFloat()
        val cx0 = rect0.centerX().toFloat()
        val cx1 = rect.centerX().toFloat()
        val cy0 = rect0.centerY().toFloat()
        val cy1 = rect.centerY().toFloat()

        val animator = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofFloat(PROP_NAME_SCALE, scale0, scale1),
            PropertyValuesHolder.ofFloat(PROP_NAME_CENTER_X, cx0, cx1),
            PropertyValuesHolder.ofFloat(PROP_NAME_CENTER_Y, cy0, cy1)
        )
        // All three values share one animator, so scale and centre stay in step on every frame.
        animator.addUpdateListener { animator ->
            val scale = animator.getAnimatedValue(PROP_NAME_SCALE) as Float
            val cx = animator.getAnimatedValue(PROP_NAME_CENTER_X) as Float
            val cy = animator.getAnimatedValue(PROP_NAME_CENTER_Y) as Float
            view.setScaleAndCenter(scale, PointF(cx, cy))
        }
        return animator
    }

    companion object {
        /**
         * This key links the capture methods to createAnimator. The other three keys name the
         * holders read back in the update listener.
         */
        private const val PROP_NAME_RECT: String = "prop:transition:rect"
        private const val PROP_NAME_SCALE = "prop:transition:scale"
        private const val PROP_NAME_CENTER_X = "prop:transition:center_x"
        private const val PROP_NAME_CENTER_Y = "prop:transition:center_y"
    }
}
