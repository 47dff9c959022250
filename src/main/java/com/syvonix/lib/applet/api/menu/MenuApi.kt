/*
 * Answers getMenuButtonBoundingClientRect by finding the menu button container on the hosting
 * FinAppHomeActivity and measuring it with a lazily created MenuHandler.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class MenuApi(mActivity: Activity) : BaseApi(mActivity) {
    /**
     * Lazy, so the handler and its display metrics are created only the first time the rect is
     * requested.
     */
    private val menuHandler by lazy { MenuHandler(mActivity) }

    override fun apis(): Array<String> {
        return arrayOf(
                "getMenuButtonBoundingClientRect"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> getMenuButtonRect(callback)
        }
    }

    private fun getMenuButtonRect(callback: ICallback) {
        // Works only when the context is a FinAppHomeActivity; any other host fails the callback.
        val activity = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
            return
        }
        val container = activity.getMenuButtonContainer()
        if (container == null) {
            callback.onFail()
            return
        }
        val result = menuHandler.getBoundingRect(container)
        if (result == null) {
            callback.onFail()
        } else {
            callback.onSuccess(result)
        }
    }
}
