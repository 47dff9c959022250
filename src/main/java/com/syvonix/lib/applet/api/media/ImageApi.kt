/*
 * Exposes image choosing and previewing to the bridge by forwarding each call, with its JSON
 * parameters and callback, to one ImageModuleHandler shared by both events. Activity results are
 * passed to the same handler, so it can complete requests it started.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.AppApiManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class ImageApi(
    mActivity: Activity,
    mApiListener: AppApiManager
) : BaseApi(mActivity) {

    private val activity = mActivity
    private val apiListener = mApiListener

    /**
     * Built on first use, which may be an activity result arriving before any chooseImage or
     * previewImage call.
     */
    private val imageModuleHandler by lazy {
        ImageModuleHandler(activity, apiListener)
    }

    override fun apis() = arrayOf(
        "chooseImage",
        "previewImage"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event name other than the two registered ones is answered with onFail rather than
        // ignored.
        when (event) {
            "chooseImage" -> chooseImage(param, callback)
            "previewImage" -> previewImage(param, callback)
            else -> callback.onFail()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback) {
        imageModuleHandler.onActivityResult(requestCode, resultCode, intent, callback)
    }

    private fun chooseImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.chooseImage(param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    companion object {

    }

}
