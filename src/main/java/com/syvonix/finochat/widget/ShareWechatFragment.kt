/*
 * ShareWechatFragment is a bottom sheet offering two share rows plus a cancel button, with each
 * row shown or hidden by its constructor flag. Tapping a row dismisses the sheet first and then
 * runs that row's optional callback, while cancel only dismisses.
 */
package com.syvonix.finochat.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.finochat.sdkcommon.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Every parameter has a default, so a no-argument constructor exists. An instance created that
 * way, as when the system recreates the fragment, hides the friends row, shows the circle row and
 * has no callbacks.
 */
class ShareWechatFragment constructor(
    private val session: Boolean = false,
    private val timeline: Boolean = true,
    private val onShareToWeChatFriends: (() -> Unit)? = null,
    private val onShareToWeChatCircle: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_wechat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The session flag controls the friends row, which is hidden by default.
        requireView().findViewById<RelativeLayout>(R.id.rl_wechat_friends).visibility =
                if (session) View.VISIBLE else View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_wechat_friends).setOnClickListener {
            dismiss()
            onShareToWeChatFriends?.invoke()
        }

        // The timeline flag controls the circle row, which is visible by default.
        requireView().findViewById<RelativeLayout>(R.id.rl_wechat_circle).visibility =
                if (timeline) View.VISIBLE else View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_wechat_circle).setOnClickListener {
            dismiss()
            onShareToWeChatCircle?.invoke()
        }

        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * This adds nothing beyond the superclass behavior.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
