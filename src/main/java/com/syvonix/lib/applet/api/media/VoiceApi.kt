/*
 * Registers the stopVoice, playVoice and pauseVoice bridge events and routes each from invoke to a
 * private handler of the same name, passing along its JSON parameters and callback.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class VoiceApi(
    mActivity: Activity
) : BaseApi(mActivity) {

    override fun apis() = arrayOf(
        "stopVoice",
        "playVoice",
        "pauseVoice"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event outside the three names matches no branch, so no callback is invoked for it.
        when (event) {
            "stopVoice" -> stopVoice(param, callback)
            "playVoice" -> playVoice(param, callback)
            "pauseVoice" -> pauseVoice(param, callback)
        }
    }

    private fun stopVoice(param: JSONObject, callback: ICallback) {

    }

    private fun playVoice(param: JSONObject, callback: ICallback) {

    }

    private fun pauseVoice(param: JSONObject, callback: ICallback) {

    }

    companion object {

    }

}
