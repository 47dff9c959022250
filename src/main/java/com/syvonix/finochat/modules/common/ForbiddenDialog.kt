/*
 * Dialog that shows a message with a single confirm button, configured through the argument keys
 * in its companion. onCreateView inflates the layout and wires the button. onStart then dims the
 * background and fills the texts from the arguments, so they are applied again each time the
 * dialog starts. A confirm click dismisses the dialog and then reports onClose(true) to the
 * callback set through setEventCallback, if there is one.
 */
package com.syvonix.finochat.modules.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.syvonix.finochat.modules.base.BaseDialogFragment
import com.syvonix.finochat.sdkcommon.R

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

import io.reactivex.android.schedulers.AndroidSchedulers

class ForbiddenDialog : BaseDialogFragment() {

    private var mEventCallback: EventCallback? = null
    private var mTxtConfirm: TextView? = null
    private var mMessage: TextView? = null

    fun setEventCallback(callback: EventCallback) {
        this.mEventCallback = callback
    }

    /**
     * Without arguments the views keep their layout text; a missing message falls back to a fixed
     * placeholder and a missing confirm label to the confirm string.
     */
    private fun initData() {
        val args = arguments ?: return
        val context = context ?: throw NullPointerException()
        mMessage?.text = args.getString(ARG_KEY_MESSAGE,"空提示")
        mTxtConfirm?.text = args.getString(ARG_KEY_CONFIRM, context.getString(R.string.confirm))
        // The value is a color resource id; getInt returns 0 when the key is absent, so 0 means
        // the layout color stays.
        val int = args.getInt(ARG_KEY_CONFIRM_TEXT_COLOR)
        if (int != 0) {
            mTxtConfirm?.setTextColor(ContextCompat.getColor(context, int))
        }
    }

    private fun initView(view: View) {
        mTxtConfirm = view.findViewById(R.id.tv_confirm)
        mMessage = view.findViewById(R.id.tv_message)
        // Clicks are throttled to the first one per second on the main thread, and the
        // subscription ends with the fragment lifecycle, so a fast double tap fires the callback
        // once.
        RxView.clicks(mTxtConfirm ?: throw NullPointerException())
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    dismiss()
                    mEventCallback?.onClose(true)
                }
    }

    interface EventCallback {
        fun onClose(confirm: Boolean)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.dialog_fragment_adviser, container, false)
        initView(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        if (window != null) {
            val params = window.attributes
            params.dimAmount = 0.4f
            window.attributes = params
        }
        initData()
    }

    companion object {
        const val ARG_KEY_CONFIRM = "ARG_KEY_CONFIRM"
        const val ARG_KEY_CONFIRM_TEXT_COLOR = "ARG_KEY_CONFIRM_TEXT_COLOR"
        const val ARG_KEY_MESSAGE = "ARG_KEY_MESSAGE"
    }

}
