/*
 * Wraps the Tencent SDK client to send share and publish requests from an Activity, each built as
 * a Bundle of string keys. Every public share method runs through share, which checks that QQ is
 * installed and that an app id is configured, and shows a short toast instead of sending when
 * either check fails. All requests report to the single uiListener. The host must forward its
 * activity results to onActivityResult, which turns share outcomes into calls on the optional
 * WechatShareApi callback.
 */
package com.syvonix.finochat.share.qq

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.R
import com.syvonix.finochat.share.api.WechatShareApi
import com.tencent.tauth.Tencent

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

object QQSDK {

    private const val DEFAULT_TARGET_URL = "https://www.sharelink.example/"
    /**
     * Set only in init, so one instance serves every call for the life of the process.
     */
    private val tencent: Tencent

    @Suppress("MemberVisibilityCanPrivate")
    internal val uiListener = BaseUiListener()

    private const val SHARE_TO_QQ_FLAG_QZONE_ITEM_SHOW = 0

    /**
     * Runs on first access to QQSDK, so ServiceFactory must already hold options and a session
     * manager by then. A blank app id is accepted here and only caught later, in share.
     */
    init {
        val qqAppId = ServiceFactory.getInstance().options.shareParams.qqAppId
        tencent = Tencent.createInstance(qqAppId, ServiceFactory.getInstance().sessionManager.getApplicationContext())
    }

    /**
     * Both null and "" fall back to DEFAULT_TARGET_URL, so the result is never null, but a blank
     * string such as " " is kept as it is.
     */
    internal fun getTargetUrl(targetUrl: String?): String {
        return if (targetUrl.isNullOrEmpty()) DEFAULT_TARGET_URL else targetUrl
    }

    /**
     * The install check comes before the app-id check, so a device with neither sees only the
     * not-installed toast. The action runs synchronously on the calling thread.
     */
    private fun share(action: () -> Unit) {
        if (!tencent.isQQInstalled(ServiceFactory.getInstance().sessionManager.getApplicationContext())) {
            Toast.makeText(
                ServiceFactory.getInstance().sessionManager.getApplicationContext(),
                R.string.fino_share_qq_not_installed,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val qqAppId = ServiceFactory.getInstance().options.shareParams.qqAppId
        if (qqAppId.isNullOrBlank()) {
            Toast.makeText(
                ServiceFactory.getInstance().sessionManager.getApplicationContext(),
                R.string.fino_share_qq_app_id_not_configured,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        action()
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: WechatShareApi.ShareApiCallback<Any>?
    ) {
        // Every result goes through Tencent.onActivityResultData, including ones later ignored by the share filter below.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)
        // Only intents tagged as share actions reach the callback. A null intent or any other
        // action stops here, after the SDK has already seen it.
        if (data == null || data.getStringExtra("key_action") != "action_share") {
            return
        }

        // Any other result value, or none, invokes no callback.
        when (data.getStringExtra("result")) {
            "complete" -> {
                try {
                    // A missing response is treated as {"ret": 0}, so a completed share with no
                    // payload still reports success.
                    val jsonObject = JSONObject(data.getStringExtra("response") ?: "{\"ret\": 0}")
                    callback?.onSuccess(jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    callback?.onFailure(
                        -2,
                        ServiceFactory.getInstance().sessionManager.getApplicationContext().getString(R.string.fino_share_share_failure)
                    )
                }
            }
            "error" -> {
                // Errors report code -1, which keeps them apart from the -2 parse failure above.
                callback?.onFailure(
                    -1,
                    ServiceFactory.getInstance().sessionManager.getApplicationContext().getString(R.string.fino_share_share_failure)
                )
            }
            "cancel" -> callback?.onCancel()
        }
    }

    fun shareAudio(
        activity: Activity,
        title: String? = null,
        summary: String? = null,
        targetUrl: String? = null,
        imageUrl: String? = null,
        audioUrl: String
    ) = share {
        // The bundle is built inside share's action, so nothing is assembled when a check fails.
        // targetUrl is stored as given, null included.
        Bundle().apply {
            putInt("req_type", 2)
            putString("title", title)
            putString("summary", summary)
            putString("targetUrl", targetUrl)
            putString("imageUrl", imageUrl)
            putString("audio_url", audioUrl)
            putString("appName", activity.getAppName())
            putInt("cflag", 1)
        }.let { tencent.shareToQQ(activity, it, uiListener) }
    }

    fun shareImageText(
        activity: Activity,
        title: String? = null,
        summary: String? = null,
        targetUrl: String? = null,
        imageUrl: String? = null
    ) = share {
        Bundle().apply {
            putInt("req_type", 1)
            putString("title", title)
            putString("summary", summary)
            // The link passes through getTargetUrl, so a null or empty targetUrl becomes
            // DEFAULT_TARGET_URL.
            putString("targetUrl", getTargetUrl(targetUrl))
            putString("imageUrl", imageUrl)
            putString("appName", activity.getAppName())
            putInt("cflag", SHARE_TO_QQ_FLAG_QZONE_ITEM_SHOW)
        }.let { tencent.shareToQQ(activity, it, uiListener) }
    }

    fun shareImage(activity: Activity, imageUrl: String) = share {
        Bundle().apply {
            putInt("req_type", 5)
            // The path is stored under imageLocalUrl rather than under imageUrl, which the other
            // share methods use.
            putString("imageLocalUrl", imageUrl)
            putString("appName", activity.getAppName())
            putInt("cflag", SHARE_TO_QQ_FLAG_QZONE_ITEM_SHOW)
        }.let { tencent.shareToQQ(activity, it, uiListener) }
    }

    fun shareApp(activity: Activity,
                 title: String? = null,
                 summary: String? = null,
                 imageUrl: String? = null
    ) = share {
        Bundle().apply {
            putInt("req_type", 6)
            putString("title", title)
            putString("summary", summary)
            putString("imageUrl", imageUrl)
            putString("appName", activity.getAppName())
        }.let { tencent.shareToQQ(activity, it, uiListener) }
    }

    fun shareImageTextToQZone(
        activity: Activity,
        title: String? = null,
        summary: String? = null,
        targetUrl: String? = null,
        imageUrls: ArrayList<String>? = null
    ) = share {
        // The request goes through shareToQzone instead of shareToQQ. Here imageUrl holds a string
        // list, whereas the single-target methods store a plain string under that key.
        Bundle().apply {
            putInt("req_type", 1)
            putString("title", title)
            putString("summary", summary)
            putString("targetUrl", targetUrl)
            putStringArrayList("imageUrl", imageUrls)
        }.let { tencent.shareToQzone(activity, it, uiListener) }
    }

    /**
     * A call that passes only activity matches both overloads and will not compile, so callers
     * must pass a distinguishing named argument such as summary or imageUrls.
     */
    fun publishToQZone(
        activity: Activity,
        summary: String? = null,
        huLianExtraScene: String? = null,
        huLianCallback: String? = null
    ) = share {
        Bundle().apply {
            putInt("req_type", 3)
            putString("summary", summary)
            // The nested extMap bundle is always attached, and it holds null values when the two
            // callback arguments are omitted.
            putBundle("extMap", Bundle().apply {
                putString("hulian_extra_scene", huLianExtraScene)
                putString("hulian_call_back", huLianCallback)
            })
        }.let { tencent.publishToQzone(activity, it, uiListener) }
    }

    fun publishToQZone(
        activity: Activity,
        imageUrls: ArrayList<String>? = null,
        videoPath: String? = null,
        huLianExtraScene: String? = null,
        huLianCallback: String? = null
    ) = share {
        Bundle().apply {
            putInt("req_type", 4)
            // Images and video may be passed together or left null; both keys are put either way.
            putStringArrayList("imageUrl", imageUrls)
            putString("videoPath", videoPath)
            putBundle("extMap", Bundle().apply {
                putString("hulian_extra_scene", huLianExtraScene)
                putString("hulian_call_back", huLianCallback)
            })
        }.let { tencent.publishToQzone(activity, it, uiListener) }
    }
}
