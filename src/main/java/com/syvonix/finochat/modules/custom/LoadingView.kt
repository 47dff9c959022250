/*
 * A loading indicator inflates view_loading into itself and shows a message in its tv_message text
 * view. Every constructor funnels into initView, which takes the first text from the
 * loadingMessage attribute. setMessage can replace that text later and returns the view for
 * chaining.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.sdkcommon.R

class LoadingView : RelativeLayout {

    constructor(context: Context?) : super(context) {
        initView(null, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(attrs, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(attrs, defStyleAttr)
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        View.inflate(context, R.layout.view_loading, this)
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.LoadingView,
            defStyleAttr, 0
        )

        // An unset attribute yields null, which becomes an empty message.
        val message = typedArray.getString(
            R.styleable.LoadingView_loadingMessage
        ) ?: ""

        setMessage(message)

        // The array is recycled only after the string is read, because it cannot be used after
        // recycling.
        typedArray.recycle()
    }

    fun setMessage(message: Int): LoadingView {
        val messageTextView = findViewById<TextView>(R.id.tv_message)
        // message must be a string resource id, since getString throws for an unknown id.
        messageTextView.text = context.getString(message)
        return this
    }

    fun setMessage(message: String): LoadingView {
        val messageTextView = findViewById<TextView>(R.id.tv_message)
        messageTextView.text = message
        return this
    }

}
