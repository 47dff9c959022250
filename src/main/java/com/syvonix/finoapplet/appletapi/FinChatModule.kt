/*
 * Exposes four chat operations to an applet runtime through BaseApi. invoke receives one of the
 * event names that apis() returns, dispatches it to a private handler, and that handler answers
 * through the ICallback. getFinChatSession and getAppConfig read the current session or the
 * applied theme and reply at once. openRoom polls until the room can be entered and then navigates
 * to the room screen through ARouter. sendMessage parses the content parameter with Gson and hands
 * the resulting message to the chat room manager.
 */
package com.syvonix.finoapplet.appletapi

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.syvonix.finoapplet.R
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.getGson
import com.syvonix.finochat.repository.ThemeKit
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.views.LoadingDialog
import com.google.gson.JsonElement
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import org.json.JSONObject
import org.gallarel.androidsdk.util.JsonUtils
import java.util.concurrent.TimeUnit

class FinChatModule(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "FinChatModule"
        private const val API_GET_FIN_CHAT_SESSION = "getFinChatSession"
        private const val API_OPEN_ROOM = "openRoom"
        private const val API_GET_APP_CONFIG = "getAppConfig"
        private const val API_SEND_MESSAGE = "sendMessage"
    }

    private fun getAppConfig(callback: ICallback) {
        // Colors are resolved against a wrapper of the application context. ThemeKit.apply runs
        // before any attribute is read, so the colors come from the context it was given.
        val context = ContextWrapper(
            ServiceFactory.getInstance().sessionManager.applicationContext
        )

        ThemeKit.apply(context)

        // Resolves a theme color attribute to "#rrggbb"
        fun Int.colorHexString(): String {
            // Each channel is masked and shifted down to one byte, and the alpha byte is dropped;
            // for example, 0xFF3366CC becomes "#3366cc".
            val color = attrColor(context, this)
            return String.format(
                "#%02x%02x%02x",
                (color and 0xff0000) shr 16,
                (color and 0xff00) shr 8,
                color and 0xff
            )
        }

        callback.onSuccess(JSONObject().let { config ->
            config.put("theme", JSONObject().apply {
                put("NAV_bg", R.attr.NAV_color.colorHexString())
                put("TP_n", R.attr.TP_color_normal.colorHexString())
                put("TP_p", R.attr.TP_color_pressed.colorHexString())
                put("TP_d", R.attr.TP_color_disable.colorHexString())
                put("Btn_n", R.attr.button_solid_normal.colorHexString())
                put("Btn_p", R.attr.button_solid_pressed.colorHexString())
                put("Btn_d", R.attr.button_solid_disable.colorHexString())
                put("Bubble_Host_fill", R.attr.Bubble_Host_solid_color.colorHexString())
                put("Bubble_Host_border", R.attr.Bubble_Host_stroke_color.colorHexString())
                put("Bubble_Guest_fill", R.attr.Bubble_Guest_solid_color.colorHexString())
                put("Bubble_Guest_border", R.attr.Bubble_Guest_stroke_color.colorHexString())
            })
        })
    }

    private fun getFinChatSession(callback: ICallback) {
        // Both reads use !!, so if there is no current session this throws a NullPointerException
        // before the callback is reached.
        val userId = ServiceFactory.getInstance().sessionManager
            .currentSession!!.myUserId

        val credentials = ServiceFactory.getInstance().sessionManager
            .currentSession!!.credentials

        callback.onSuccess(JSONObject().let {
            it.put("session", JSONObject().apply {
                put("userId", userId)
                put("nickName", RemarkManager.globalDisplayName(userId))
                put("avatarUrl", ImageLoaders.userAvatarLoader().getUrl(userId))
                put("jwt", credentials.authorization)
                put("accessToken", credentials.accessToken)
                put("baseUrl", ServiceFactory.getInstance().options.apiURL)
                // Computed as refreshTime plus expiresIn times 1000; for example, a refreshTime of
                // 5000 and an expiresIn of 60 give 65000.
                put("expires_in", credentials.refreshTime + credentials.expiresIn * 1000)
                put(
                    "payload",
                    getGson().toJson(credentials.payload ?: mapOf<String, Any>())
                )
            })
        })
    }

    override fun apis(): Array<String> = arrayOf(
        API_GET_FIN_CHAT_SESSION, API_OPEN_ROOM, API_GET_APP_CONFIG, API_SEND_MESSAGE
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        Log.d(TAG, String.format("invoke event:%s", event))
        // An event that matches none of the four branches gets no callback.
        when (event) {
            API_GET_FIN_CHAT_SESSION -> getFinChatSession(callback)
            API_OPEN_ROOM -> openRoom(param, callback)
            API_GET_APP_CONFIG -> getAppConfig(callback)
            API_SEND_MESSAGE -> sendMessage(param, callback)
        }
    }

    private fun openRoom(param: JSONObject, callback: ICallback) {
        try {
            val roomId = param.optString("roomId")
            if (roomId.isNullOrEmpty()) {
                callback.onFail()
                return
            }

            var dialog: LoadingDialog? = null
            // The loading dialog is shown only when the context is an Activity; with any other
            // context, polling runs without a dialog.
            if (context is Activity) {
                dialog = LoadingDialog(context, context.getString(R.string.fc_is_loading))
                dialog.show()
            }

            var disposable: io.reactivex.disposables.Disposable? = null
            // Poll every 100 ms, up to 100 times, until the room can be entered
            disposable = asyncIO(
                Observable.intervalRange(0, 100, 0, 100, TimeUnit.MILLISECONDS, Schedulers.io())
                    .filter {
                        // The room is looked up again on each tick, so a room that reaches the
                        // store during polling is found. Ticks run 100 ms apart from 0 to 9900 ms.
                        ServiceFactory.getInstance().sessionManager
                            .currentSession?.dataHandler?.store?.getRoom(roomId).canEnter()
                    }
            ).doOnDispose {
                // Dismissing on dispose covers the success path, where onNext disposes the stream
                // instead of dismissing the dialog itself.
                dialog?.dismiss()
            }.subscribe({
                // Disposing on the first tick that passes the filter stops further ticks, so
                // navigation and onSuccess happen only once.
                disposable?.dispose()

                val builder = com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/finoroom/roomActivity")
                builder.withString("roomId", roomId)
                builder.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                if (context is Activity) {
                    builder.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                } else {
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    builder.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                builder.navigation(context)
                callback.onSuccess(null)
            }, {
                disposable?.dispose()
                dialog?.dismiss()
                callback.onFail()
            }, {
                // Completion is reached only when all 100 checks have failed, because a passing
                // check disposes the stream before it can complete.
                dialog?.dismiss()
                callback.onFail()
            })

        } catch (e: Exception) {
            // Only exceptions thrown while the poll is being set up land here; errors inside the
            // stream go to the error handler above.
            Log.e(TAG, "openRoom", e)
        }
    }

    private fun sendMessage(param: JSONObject, callback: ICallback) {
        val roomId = param.optString("roomId")
        if (roomId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val content = param.optString("content", "")
        val room = ServiceFactory.getInstance().chatRoomManager.getRoom(roomId)
        val json = getGson().fromJson(content, JsonElement::class.java)
        JsonUtils.toMessage(json).let {
            ServiceFactory.getInstance().chatRoomManager.sendMessage(room, it)
        }
        // onSuccess is called as soon as sendMessage returns, without checking any result from it.
        callback.onSuccess(null)
    }
}
