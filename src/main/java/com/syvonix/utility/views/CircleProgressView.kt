/*
 * Draws a ring progress indicator with a centered percent label. Colors, angles, bar width and
 * text size are read from XML attributes once, into paints reused on every draw. onMeasure fixes a
 * square size and the arc rectangle. setPercentage or setProgress turn a value into the progress
 * sweep. onDraw then paints the background arc, the progress arc and the text from that state.
 */
package com.syvonix.utility.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.syvonix.utility.R
import com.syvonix.utility.utils.dip
import com.syvonix.utility.utils.sp

/**
 * Takes a non-null AttributeSet, so it is only built from XML or with explicit attributes.
 */
class CircleProgressView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val bgPaint = Paint()
    private val progressPaint = Paint()
    private val textPaint = Paint()
    private val rectF = RectF()

    /**
     * 进度条颜色
     */
    private var progressColor = Color.WHITE

    /**
     * 背景颜色
     */
    private var bgColor = 0

    /**
     * 起始角度
     */
    private var startAngle = 0f

    /**
     * 扫过的角度
     */
    private var sweepAngle = 360f

    /**
     * 进度条宽度
     */
    private var barWidth = 0f

    private var textSize = sp(14f)

    private var progress: Float = 0f

    /**
     * Denominator for setProgress, so it needs a non-zero value before setProgress is called.
     */
    var max: Float = 0f
        set(value) {
            field = value
            Log.d("test", "setMax max : $value")
        }

    private var percentage = 0f

    private var progressSweepAngle = 0f

    private var defaultSize = 0

    private var textDistance = 0f

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView)
        progressColor = array.getColor(R.styleable.CircleProgressView_progressColor, Color.WHITE)
        bgColor = array.getColor(R.styleable.CircleProgressView_bgColor, Color.GRAY)
        startAngle = array.getFloat(R.styleable.CircleProgressView_startAngle, 0F)
        sweepAngle = array.getFloat(R.styleable.CircleProgressView_sweepAngle, 360F)
        barWidth = array.getDimension(R.styleable.CircleProgressView_barWidth, dip(10f))
        textSize = array.getDimension(R.styleable.CircleProgressView_textSize, sp(14f))
        array.recycle()

        // 45 dp fallback side, used when the parent sets no exact size.
        defaultSize = context.dip(45f).toInt()

        // 背景
        bgPaint.run {
            style = Paint.Style.STROKE
            color = bgColor
            isAntiAlias = true
            strokeWidth = barWidth
        }
        // 进度条
        progressPaint.run {
            style = Paint.Style.STROKE
            color = progressColor
            isAntiAlias = true
            strokeWidth = barWidth
        }
        // 文字
        textPaint.run {
            style = Paint.Style.FILL
            color = progressColor
            isAntiAlias = true
            strokeWidth = dip(1f)
            textSize = this@CircleProgressView.textSize
            textAlign = Paint.Align.CENTER
        }
        textPaint.fontMetrics.run {
            // Offset from the vertical center to the text baseline. fontMetrics top is negative,
            // so top -40 and bottom 10 give 25 - 10 = 15. That puts the baseline 15 px below
            // center and centers the glyphs.
            textDistance = (bottom - top) / 2 - bottom
        }
    }

    private fun measureSize(defaultSize: Int, measureSpec: Int): Int {
        var result = defaultSize
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else if (specMode == MeasureSpec.AT_MOST) {
            // AT_MOST caps the 45 dp default by the available size. UNSPECIFIED keeps the default.
            result = Math.min(result, specSize)
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 背景
        canvas.drawArc(rectF, startAngle, sweepAngle, false, bgPaint)
        // 进度条
        canvas.drawArc(rectF, startAngle, progressSweepAngle, false, progressPaint)
        // The percentage is truncated: 0.456 shows as 45%.
        canvas.drawText(
                "${(percentage * 100).toInt()}%",
                (measuredWidth / 2).toFloat(),
                measuredHeight / 2 + textDistance,
                textPaint
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measureHeight = measureSize(defaultSize, heightMeasureSpec)
        val measureWidth = measureSize(defaultSize, widthMeasureSpec)

        val min = Math.min(measureWidth, measureHeight)

        // The smaller side wins so the view is square: 300 by 200 gives 200 by 200.
        setMeasuredDimension(min, min)

        // Insets the arc by half the stroke so the ring stays fully inside: barWidth 20 on a 200
        // side gives 10..190. When the side is under twice the stroke, the rect keeps its previous
        // value.
        if (min >= barWidth * 2) {
            rectF.set(barWidth / 2, barWidth / 2, min - barWidth / 2, min - barWidth / 2)
        }
    }

    fun setPercentage(percentage: Float) {
        this.percentage = percentage
        // Expects a fraction: 0.5 with a 360 degree sweep draws 180 degrees.
        progressSweepAngle = percentage * sweepAngle
        postInvalidate()
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        Log.d("test", "setProgress progress : $progress")
        // Progress 30 of max 120 gives 0.25, or 90 degrees of a 360 sweep. postInvalidate lets
        // both setters run off the UI thread.
        percentage = progress / max
        progressSweepAngle = sweepAngle * percentage
        postInvalidate()
    }
}
