/*
 * A six-position code entry: a cursorless EditText holds the typed text, and each change is copied
 * character by character into six display TextViews while the listener learns whether the text has
 * reached six characters. Callers read, clear or focus the code through that EditText.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.utility.views.showSoftInput
import kotlinx.android.synthetic.main.view_verification_code.view.*

class VerifyCodeView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    interface InputCompleteListener {
        fun inputComplete()
        fun invalidContent()
    }

    var inputCompleteListener: InputCompleteListener? = null

    init {
        inflate(context, R.layout.view_verification_code, this)
        // The list order fixes which character each cell shows, so index 0 goes to tv_first.
        val numbers = listOf(tv_first, tv_second, tv_third, tv_forth, tv_fifth, tv_sixth)
        et_code.isCursorVisible = false
        et_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A length of six or more reports inputComplete, and anything shorter, including
                // empty after clearInputContent, reports invalidContent.
                if (s.length >= numbers.size) {
                    inputCompleteListener?.inputComplete()
                } else {
                    inputCompleteListener?.invalidContent()
                }

                // Pad with blanks so that cleared positions are reset too
                s.padEnd(6, ' ').forEachIndexed { index, c ->
                    numbers[index].text = c.toString()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    fun clearInputContent() {
        // Clearing goes through the TextWatcher, so all six cells are blanked and invalidContent
        // fires.
        et_code.text.clear()
    }

    fun getInputContent(): String {
        return et_code.text.toString()
    }

    fun showSoftInput() {
        et_code.showSoftInput()
    }

}
