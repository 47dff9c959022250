/*
 * A compound view that inflates a row layout into itself and exposes an icon, a label and a
 * checked flag. Each property setter stores the value and pushes it straight into the matching
 * child view. The init block reads the same three values from XML attributes, so a row can be set
 * up in layout files or changed later from code.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.syvonix.finochat.netdisk.R

class GroupFileItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var icon: Drawable? = null
        set(value) {
            field = value
            findViewById<ImageView>(R.id.iv_icon).setImageDrawable(value)
        }

    var text: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.tv_name).text = value
        }

    var isChecked: Boolean = false
        set(value) {
            field = value
            // GONE rather than INVISIBLE, so an unchecked row leaves no empty space where the
            // check mark would be.
            findViewById<ImageView>(R.id.iv_check).visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        // Must run before the attribute reads below, because each property setter looks up a child
        // view that exists only after this inflation.
        View.inflate(context, R.layout.item_file_choose, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GroupFileItemView)
        icon = typedArray.getDrawable(R.styleable.GroupFileItemView_gfiv_icon)
        text = typedArray.getString(R.styleable.GroupFileItemView_gfiv_text)
        isChecked = typedArray.getBoolean(R.styleable.GroupFileItemView_gfiv_checked, false)
        // The styled attributes array has to be recycled once read; every value has already been
        // copied into the properties above.
        typedArray.recycle()
    }
}
