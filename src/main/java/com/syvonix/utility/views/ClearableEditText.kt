/*
 * An edit text with an optional leading search icon and a trailing clear icon that empties the
 * field when tapped. Both icons come from the XML compound drawables or library defaults and get
 * bounds at construction. Two visibility fields record which icons are shown. The view listens to
 * its own focus and text changes, so the clear icon appears only while clearing is enabled and the
 * text is non-empty. Each change rebuilds the compound drawables from those fields and keeps the
 * top and bottom ones.
 */
package com.syvonix.utility.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import com.syvonix.utility.R

class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), View.OnFocusChangeListener, TextWatcher {

    /**
     * 前面放大镜的图片
     */
    private lateinit var mSearchDrawable: Drawable

    /**
     * 右面删除按钮的图片
     */
    private lateinit var mClearDrawable: Drawable

    /**
     * Holds View.VISIBLE or View.GONE. Any other value from XML counts as hidden when drawables
     * are rebuilt.
     */
    private var mDrawableStartVisible = 0

    private var mDrawableEndVisible = 0

    /**
     * 是否启用清除按钮，默认启用
     */
    private var mClearIconEnabled = true

    init {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Index 0 and index 2 are the left and right compound drawables. Bounds are set because
        // setCompoundDrawables uses each drawable's current bounds, unlike the intrinsic-bounds
        // variant.
        mSearchDrawable = (compoundDrawables[0] ?: ResourcesCompat.getDrawable(resources, R.drawable.fc_util_ic_search, null))!!
        mSearchDrawable.setBounds(0, 0, mSearchDrawable.intrinsicWidth, mSearchDrawable.intrinsicHeight)

        mClearDrawable = (compoundDrawables[2] ?: ResourcesCompat.getDrawable(resources, R.drawable.fc_util_ic_backspace, null))!!
        mClearDrawable.setBounds(0, 0, mClearDrawable.intrinsicWidth, mClearDrawable.intrinsicHeight)

        val array = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ClearableEditText, defStyleAttr, 0
        )
        // Both icons default to hidden unless the attributes ask for them.
        mDrawableStartVisible = array.getInteger(R.styleable.ClearableEditText_drawableStartVisible, View.GONE)
        mDrawableEndVisible = array.getInteger(R.styleable.ClearableEditText_drawableEndVisible, View.GONE)
        array.recycle()

        val isLeftDrawable = mDrawableStartVisible == View.VISIBLE
        setCompoundDrawables(
                if (isLeftDrawable) mSearchDrawable else null,
                compoundDrawables[1],
                if (mDrawableEndVisible == View.VISIBLE) mClearDrawable else null,
                compoundDrawables[3]
        )

        // Assigning itself replaces any focus listener set earlier from outside.
        onFocusChangeListener = this

        addTextChangedListener(this)
    }

    private fun setSearchIconVisible(visible: Boolean) {
        mDrawableStartVisible = if (visible) View.VISIBLE else View.GONE

        setCompoundDrawables(
                if (visible) mSearchDrawable else null,
                compoundDrawables[1],
                if (mDrawableEndVisible == View.VISIBLE) mClearDrawable else null,
                compoundDrawables[3]
        )
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // TextView's own constructor calls this (same signature), before init has set the icons
        if (!::mSearchDrawable.isInitialized) return
        setClearIconVisible(mClearIconEnabled && s.isNotEmpty())
    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (mClearIconEnabled) {
            // Losing focus hides the clear icon. Gaining focus shows it only when text is already
            // present.
            val visible = hasFocus && text!!.isNotEmpty()
            setClearIconVisible(visible)
        } else {
            setClearIconVisible(false)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // Acts only while a right drawable is in place. The hit zone is the icon's width
                // just left of the right padding: width 600, paddingRight 20 and a 48 px icon
                // accept x between 532 and 580.
                if (compoundDrawables[2] != null) {
                    val isInnerWidth =
                        (event.x > width - paddingRight - mClearDrawable.intrinsicWidth) && (event.x < width - paddingRight)

                    if (isInnerWidth) {
                        // Clearing fires onTextChanged with empty text, which hides the clear icon
                        // again.
                        setText("")
                    }
                }
            }
        }
        // The event still reaches EditText, so normal focus and cursor handling run.
        return super.onTouchEvent(event)
    }

    /**
     * 启用/禁用 清除按钮
     */
    fun setClearIconEnable(enable: Boolean) {
        mClearIconEnabled = enable
        // Enabling does not show the icon by itself. It appears on the next text or focus change.
        if (!enable) {
            setClearIconVisible(false)
        }
    }

    /**
     * 设置清除按钮的显示与隐藏
     *
     * @param visible Flag
     */
    fun setClearIconVisible(visible: Boolean) {
        // Does not check mClearIconEnabled or focus, so a caller can force the icon shown.
        mDrawableEndVisible = if (visible) View.VISIBLE else View.GONE

        setCompoundDrawables(
                if (mDrawableStartVisible == View.VISIBLE) mSearchDrawable else null,
                compoundDrawables[1],
                if (visible) mClearDrawable else null,
                compoundDrawables[3]
        )
    }
}
