/*
 * A clickable row with a title, an optional description, an arrow and a divider, like the icon row
 * but with no icon. Every property assignment is passed at once to its child view through
 * findViewById. For that reason init inflates the layout first and then sends each styled
 * attribute through the setters.
 */
package com.syvonix.finochat.components.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.syvonix.finochat.sdkcommon.R

class TextItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * The initializer sets only the field and does not call the setter, so the title view stays
     * untouched until init assigns the styled value.
     */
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
            // For example, both null and "" set the description view to GONE. Any other text is
            // shown and made VISIBLE.
            if (value.isNullOrEmpty()) {
                findViewById<TextView>(R.id.descriptionView).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.descriptionView).apply {
                    text = value
                    visibility = View.VISIBLE
                }
            }
        }

    // Kotlin callers write setDescription(...); the property's own setter keeps its JVM name.
    @JvmName("setDescriptionText")
    fun setDescription(description: String?) {
        // This goes through the property so that the hide-when-empty rule also applies to this
        // call.
        this.description = description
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
        // Every setter called below needs the children of this layout, so inflation must happen
        // first.
        inflate(context, R.layout.component_text_item, this)
        setBackgroundResource(R.drawable.selector_click)
        context.obtainStyledAttributes(attrs, R.styleable.TextItemView).apply {
            title = getString(R.styleable.TextItemView_fin_component_title)
            titleColor = getColor(
                R.styleable.TextItemView_fin_component_titleColor,
                Color.parseColor("#030d1e")
            )
            description = getString(R.styleable.TextItemView_civ_contentText)
            // The eight-digit default carries an alpha byte, so descriptions are drawn in a
            // translucent version of the title color.
            descriptionColor = getColor(
                R.styleable.TextItemView_civ_contentTextColor,
                Color.parseColor("#66030d1e")
            )
            // When the attribute is absent, the arrow is shown and the divider hidden. This is the
            // opposite of the field initializers.
            showArrow = getBoolean(R.styleable.TextItemView_fin_component_arrow, true)
            showDivider = getBoolean(R.styleable.TextItemView_fin_component_divider, false)
            recycle()
        }
    }

}
