/*
 * A clickable row with an icon, a title, an optional description, an arrow and a divider, built
 * from its own inflated layout. Each property keeps its value and passes it straight to the
 * matching child view. Because of that, init inflates first and then sets every property from the
 * XML attributes.
 */
package com.syvonix.finochat.components.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.syvonix.finochat.sdkcommon.R

class IconTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * A property initializer writes only the backing field and skips the setter, so these defaults
     * never reach the child views. What appears on screen comes from init.
     */
    var iconDrawable: Drawable? = null
        set(value) {
            field = value
            findViewById<AppCompatImageView>(R.id.iconView).setImageDrawable(value)
        }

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

    var description: String? = null
        set(value) {
            field = value
            // Null and empty are treated alike: the description view is set to GONE, so no blank
            // line takes up space.
            if (value.isNullOrEmpty()) {
                findViewById<TextView>(R.id.descriptionView).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.descriptionView).apply {
                    text = value
                    visibility = View.VISIBLE
                }
            }
        }

    var descriptionColor: Int = 0
        set(value) {
            field = value
            findViewById<TextView>(R.id.descriptionView).setTextColor(value)
        }

    var showArrow: Boolean = false
        set(value) {
            field = value
            findViewById<AppCompatImageView>(R.id.arrowView).visibility =
                if (value) View.VISIBLE else View.GONE
        }

    var showDivider: Boolean = true
        set(value) {
            field = value
            findViewById<View>(R.id.dividerView).visibility =
                if (value) View.VISIBLE else View.GONE
        }

    // Runs after the property initializers so the styled values are not overwritten
    init {
        // Inflation attaches the children to this view and must come before the styled reads,
        // because each setter looks up its child by id.
        inflate(context, R.layout.component_icon_text_item, this)
        setBackgroundResource(R.drawable.selector_click)

        context.obtainStyledAttributes(attrs, R.styleable.IconTextView).apply {
            iconDrawable = getDrawable(R.styleable.IconTextView_fin_component_icon)
            title = getString(R.styleable.IconTextView_fin_component_title)
            // The description default below uses the eight-digit form, whose leading byte is
            // alpha, so it is the title color drawn translucent.
            titleColor = getColor(
                R.styleable.IconTextView_fin_component_titleColor,
                Color.parseColor("#030d1e")
            )
            description = getString(R.styleable.IconTextView_civ_contentText)
            descriptionColor = getColor(
                R.styleable.IconTextView_civ_contentTextColor,
                Color.parseColor("#66030d1e")
            )
            // These attribute defaults are the reverse of the field defaults: with neither
            // attribute set, the arrow is shown and the divider is hidden.
            showArrow = getBoolean(R.styleable.IconTextView_fin_component_arrow, true)
            showDivider = getBoolean(R.styleable.IconTextView_fin_component_divider, false)
            // The typed array is recycled only after every value has been read from it.
            recycle()
        }
    }

}
