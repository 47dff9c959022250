/*
 * Serves the single "getFinstoreConfig" bridge event by reading the config string held by the
 * hosting FinAppHomeActivity and returning it to the caller as a JSONObject, or reporting failure.
 */
package com.syvonix.lib.applet.api.handlers

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class FinstoreConfigApi(
    mActivity: Activity
) : BaseApi(mActivity) {

    private val activity = mActivity

    /**
     * An empty string, a host activity of another type (the cast then throws) or text that does
     * not parse as a JSON object all end in onFail.
     */
    private fun returnFinstoreConfig(callback: ICallback) {
        try {
            val config = (activity as FinAppHomeActivity).getFinStoreConfig()
            if (config.isEmpty()) {
                callback.onFail()
                return
            }
            val jsonObject = JSONObject(config)
            callback.onSuccess(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    override fun apis() = arrayOf(
        "getFinstoreConfig"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getFinstoreConfig" -> returnFinstoreConfig(callback)
        }
    }

    companion object {

    }

}
