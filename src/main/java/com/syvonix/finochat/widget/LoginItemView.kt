package com.syvonix.finochat.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.finochat.components.text.MaxLengthFilter
import com.syvonix.finochat.sdkcommon.R
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import kotlinx.android.synthetic.main.view_login_item.view.*

class LoginItemView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    // Only set from the XML attribute in init; there is no public setter.
    private var isShowText = false

    // Forwarded to the action view on every assignment, so assigning null also clears it there.
    var listener: TimingTextView.OnTimingListener? = null
        set(value) {
            field = value
            tv_action.onTimingListener = field
        }

    var textDrawable: Drawable? = null
        set(value) {
            field = value
            tv_action.setBackgroundDrawable(value)
        }

    var title: String? = null
        set(value) {
            field = value
            tv_action.text = field
        }

    var titleDrawable: Drawable? = null
        set(value) {
            field = value
            // A null drawable hides the icon completely (GONE), so it takes no layout space.
            iv_title.setImageDrawable(value)
            iv_title.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    var hint: String? = null
        set(value) {
            field = value
            et_content.hint = field
        }

    // Only true switches the field to numeric input; setting false leaves the current inputType as
    // it is.
    var isNumber = false
        set(value) {
            field = value
            if (value) et_content.inputType = InputType.TYPE_CLASS_NUMBER
        }

    // The default Integer.MAX_VALUE lets text of any practical length through.
    var maxLen = Integer.MAX_VALUE
        set(value) {
            field = value
            // Replaces every existing input filter on the field with this one length filter.
            et_content.filters = arrayOf(MaxLengthFilter(field) )
        }

    val text: String
        get() = et_content.text.toString().trim()

    init {
        // The layout must be inflated first, because every property setter below writes into its
        // child views.
        View.inflate(context, R.layout.view_login_item, this)
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.LoginItemView)
        titleDrawable = typeArray.getDrawable(R.styleable.LoginItemView_titleDrawable)
        textDrawable = typeArray.getDrawable(R.styleable.LoginItemView_textDrawable)
        setShowText(typeArray.getBoolean(R.styleable.LoginItemView_isShowText,false))
        hint = typeArray.getString(R.styleable.LoginItemView_liv_hint)
        title = typeArray.getString(R.styleable.LoginItemView_actionText)
        maxLen = typeArray.getInteger(R.styleable.LoginItemView_liv_maxLen, Integer.MAX_VALUE)
        isNumber = typeArray.getBoolean(R.styleable.LoginItemView_liv_number, false)
        typeArray.recycle()
    }

    private fun setShowText(b: Boolean) {
        isShowText = b
        tv_action.visibility = if (isShowText) View.VISIBLE else View.GONE
    }

    fun setActionEnable(enable: Boolean) {
        tv_action.isEnabled = enable
    }

    fun setActionText(message: String) {
        tv_action.text = message
    }

    fun setActionTextColor(color: Int) {
        tv_action.setTextColor(color)
    }

    // Empty content leaves the current text as it is. Otherwise the caret is moved to the end of
    // the new text. disEnable is not read.
    fun setContent(content: String, disEnable: Boolean = false) {
        if (content.isNotEmpty()) {
            et_content.setText(content)
            et_content.setSelection(content.length)
        }
    }

    fun setImeOptions(imeOptions: Int) {
        et_content.imeOptions = imeOptions
    }

    // Skips the value emitted on subscribe, so subscribers only see edits made after they
    // subscribe.
    fun textChangeEvents(): Observable<CharSequence> = RxTextView.textChanges(et_content).skipInitialValue()
}
