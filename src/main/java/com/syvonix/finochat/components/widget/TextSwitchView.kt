/*
 * A clickable row with a title, an optional subtitle, a divider and a SwitchButton that callers
 * reach directly. Each text, color and divider property stores its value and passes it to its
 * child view as soon as it is set. init reads the styled attributes after inflating the layout,
 * and this row has no arrow.
 */
package com.syvonix.finochat.components.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.sdkcommon.R
import com.kyleduo.switchbutton.SwitchButton

class TextSwitchView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * This is looked up on every access and not cached. It resolves only once init has inflated
     * the layout that holds the switch.
     */
    val switchButton: SwitchButton
        get() = findViewById(R.id.switchButtonView)

    var title: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.titleView).text = value
        }
    var titleColor: Int = 0
        set(value) {
            field = value
            findViewById<TextView>(R.id.titleView).setTextColor(value)
        }

    var subTitle: String? = null
        set(value) {
            field = value
            // A null or empty subtitle sets the subtitle view to GONE, so the title stands alone
            // in the row.
            if (value.isNullOrEmpty()) {
                findViewById<TextView>(R.id.subTitleView).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.subTitleView).apply {
                    visibility = View.VISIBLE
                    text = value
                }
            }
        }

    var subTitleColor: Int = 0
        set(value) {
            field = value
            findViewById<TextView>(R.id.subTitleView).setTextColor(value)
        }
    /**
     * The styled default is also false, so the divider appears only when the attribute enables it.
     */
    var showDivider: Boolean = false
        set(value) {
            field = value
            findViewById<View>(R.id.dividerView).visibility = if (value) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    /**
     * Runs after the property initializers so the styled values are not overwritten. Inflation
     * comes first because every setter called below looks up its child in this layout.
     */
    init {
        inflate(context, R.layout.component_text_switch_item, this)
        setBackgroundResource(R.drawable.selector_click)

        context.obtainStyledAttributes(attrs, R.styleable.TextSwitchView).apply {
            title = getString(R.styleable.TextSwitchView_fin_component_title)
            titleColor = getColor(
                R.styleable.TextSwitchView_fin_component_titleColor,
                Color.parseColor("#030d1e")
            )
            subTitle = getString(R.styleable.TextSwitchView_fin_component_subTitle)
            // The eight-digit default begins with an alpha byte, making the subtitle a translucent
            // version of the title color.
            subTitleColor = getColor(
                R.styleable.TextSwitchView_fin_component_subTitleColor,
                Color.parseColor("#66030d1e")
            )
            showDivider = getBoolean(R.styleable.TextSwitchView_fin_component_divider, false)
            // The typed array is recycled only after the last styled value has been read.
            recycle()
        }
    }
}
