/*
 * A settings-style row showing an icon, title, content text, an optional arrow and a divider,
 * inflated from a layout into this RelativeLayout. Each property setter writes straight through to
 * its child view. The XML attributes are applied through those same setters during construction,
 * so code and XML configure the row the same way.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.sdkcommon.R
import org.jetbrains.anko.dip

class CommonItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * The initializers on these properties set only the backing fields; child views change only
     * when a setter runs.
     */
    var icon: Drawable? = null
        set(value) {
            field = value
            findViewById<ImageView>(R.id.ivIcon).setImageDrawable(value)
        }
    var title: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.tvTitle).text = value
        }
    var content: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.tvContent).text = value
        }

    var commonTitleTextColor: Int = 0
        set(value) {
            field = value
            findViewById<TextView>(R.id.tvTitle).setTextColor(value)
        }
    var contentTextColor: Int = 0
        set(value) {
            field = value
            findViewById<TextView>(R.id.tvContent).setTextColor(value)
        }
    var showArrow: Boolean = false
        set(value) {
            field = value
            if (value) {
                // The arrow sits at the end (right) of the content text; false clears all four
                // compound drawables.
                findViewById<TextView>(R.id.tvContent).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.arrow_more,
                    0
                )
            } else {
                findViewById<TextView>(R.id.tvContent).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
            }
        }
    var showDivider: Boolean = true
        set(value) {
            field = value
            findViewById<View>(R.id.divider).visibility = if (value) VISIBLE else GONE
        }

    init {
        // Must come before the attribute assignments, since every setter looks up a child of this
        // layout.
        View.inflate(context, R.layout.view_common_item, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonItemView)
        icon = typedArray.getDrawable(R.styleable.CommonItemView_civ_icon)
        title = typedArray.getString(R.styleable.CommonItemView_civ_titleText)
        content = typedArray.getString(R.styleable.CommonItemView_civ_contentText)
        // Both text colours default to dark grey when the attribute is absent.
        commonTitleTextColor =
            typedArray.getColor(
                R.styleable.CommonItemView_civ_commonTitleTextColor,
                Color.parseColor("#333333")
            )
        contentTextColor =
            typedArray.getColor(
                R.styleable.CommonItemView_civ_contentTextColor,
                Color.parseColor("#333333")
            )
        showArrow = typedArray.getBoolean(R.styleable.CommonItemView_civ_showArrow, false)
        showDivider = typedArray.getBoolean(R.styleable.CommonItemView_civ_showDivider, true)
        typedArray.recycle()

        // Replaces any background given in XML with the click selector.
        setBackgroundResource(R.drawable.selector_click)

    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return super.generateDefaultLayoutParams().apply {
            // Children added without their own params get a height of 44 dp, e.g. 132 px at
            // density 3.0.
            height = context.dip(44)
        }
    }

    /**
     * Looked up on each access; !! throws if the layout lacks the view.
     */
    val contentView: TextView
        get() = findViewById<TextView>(R.id.tvContent)!!
    val titleView: TextView
        get() = findViewById<TextView>(R.id.tvTitle)!!

}
