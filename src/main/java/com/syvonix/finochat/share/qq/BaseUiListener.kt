/*
 * Implements the QQ SDK's IUiListener by showing a short toast: a success message on completion, a
 * failure message on error, and nothing on cancel. Toasts use the application context from
 * ServiceFactory's session manager, so the listener holds no Activity reference.
 */
package com.syvonix.finochat.share.qq

import android.widget.Toast

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * 分享QQ客户端
 */
class BaseUiListener : IUiListener {

    override fun onComplete(response: Any?) {
        Toast.makeText(
            ServiceFactory.getInstance().sessionManager.applicationContext,
            R.string.fino_share_share_success, Toast.LENGTH_SHORT
        ).show()
    }

    override fun onCancel() {
    }

    /**
     * The UiError details are not shown, so every error produces the same message.
     */
    override fun onError(error: UiError?) {
        Toast.makeText(
            ServiceFactory.getInstance().sessionManager.applicationContext,
            R.string.fino_share_share_failure, Toast.LENGTH_SHORT
        ).show()
    }
}
