package com.syvonix.finochat.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.utility.utils.attrColor
import kotlinx.android.synthetic.main.tab_radio.view.*

class RadioTab @JvmOverloads constructor(context: Context,
                                         attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    // Called before the tab styling changes, for both user taps and select().
    var tabSelectedListener: ITabSelectedListener? = null

    var leftText: String? = null
        set(value) {
            field = value
            tv_left.text = field
        }

    var rightText: String? = null
        set(value) {
            field = value
            tv_right.text = field
        }

    // Neither tab is styled as selected until one is clicked or select() is called.
    init {
        View.inflate(context, R.layout.tab_radio, this)
        tv_left.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                tabSelectedListener?.onTabSelected(LEFT)
                tv_left.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                tv_left.background = context.resources.getDrawable(R.drawable.corner_radio_tab_left_pre)
                tv_left.setTextColor(attrColor(context, R.attr.TP_color_normal))
                tv_right.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                tv_right.background = context.resources.getDrawable(R.drawable.corner_radio_tab_right)
                tv_right.setTextColor(Color.parseColor("#999999"))
            }
        })
        tv_right.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                tabSelectedListener?.onTabSelected(RIGHT)
                tv_left.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                tv_left.background = context.resources.getDrawable(R.drawable.corner_radio_tab_left)
                tv_left.setTextColor(Color.parseColor("#999999"))
                tv_right.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                tv_right.setTextColor(attrColor(context, R.attr.TP_color_normal))
                tv_right.background = context.resources.getDrawable(R.drawable.corner_radio_tab_right_pre)
            }
        })
        // Text attributes are read after the click listeners are attached. Assigning the text does
        // not fire a selection.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.RadioTab)
        leftText = typeArray.getString(R.styleable.RadioTab_leftText)
        rightText = typeArray.getString(R.styleable.RadioTab_rightText)
        typeArray.recycle()
    }

    // Any index other than LEFT selects the right tab, so select(5) behaves like select(RIGHT).
    fun select(index: Int) {
        if (index == LEFT) {
            // Goes through performClick so programmatic selection runs the same listener and
            // styling as a tap.
            tv_left.performClick()
        } else {
            tv_right.performClick()
        }
    }

    fun interface ITabSelectedListener {
        fun onTabSelected(position: Int)
    }

    companion object {
        const val LEFT = 0
        const val RIGHT = 1
    }
}
