/*
 * Holds helpers for launching bot and web apps and for colouring a matched substring. startBotApp
 * opens the bot info screen through an ARouter path, passing appId, userId and name as extras.
 * startWebApp may warn before opening a web app whose platform lacks "Mobile", and the user can
 * turn that warning off.
 */
package com.syvonix.finoapplet.tool

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.Preferences
import org.jetbrains.anko.alert

fun startBotApp(
    context: Context,
    appId: String,
    userId: String?,
    name: String?
) {
    // A null or empty userId cancels the launch silently, so no route is built.
    if (userId == null || userId.isEmpty()) {
        return
    }

    val postCard = com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/finocontacts/botInfoActivity")
    postCard.withString("botAppId", appId)
    postCard.withString("userId", userId)
    // A null name is sent as an empty string, so the extra is always present.
    postCard.withString("name", name ?: "")
    postCard.navigation(context)
}

var myAppletCache = emptyList<Applet>()

fun String?.toForegroundColorSpanString(text: String?, color: Int): SpannableString? {
    if (this == null) return null
    // A blank needle or one longer than the receiver cannot match, so the text comes back unstyled
    // rather than null.
    if (text.isNullOrBlank() || text.length > this.length) return SpannableString(this)
    // Only the first occurrence is coloured, e.g. "Hello world" with "world" spans indices 6 to
    // 11.
    val startIndex = this.indexOf(text)
    if (startIndex == -1) return SpannableString(this)
    val endIndex = startIndex + text.length
    val span = ForegroundColorSpan(color)
    val ssb = SpannableString(this)
    ssb.setSpan(span, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return ssb
}

fun startWebApp(context: Context, finStoreApp: FinStoreApp) {
    val start = {
        val url = finStoreApp.customData?.homepage ?: ""
        WebViewActivity.start(context, url, webApp = gson.toJson(finStoreApp))
    }
    // A null platform makes contains yield null, which is not false, so such apps start without
    // the prompt.
    if (finStoreApp.platform?.contains("Mobile") == false) {
        if (Preferences.remindToStartWebAppWithPC) {
            val alert = context.alert(R.string.fino_applet_remind_to_start_web_app_with_pc) {
                positiveButton(R.string.fino_applet_understand) { start() }
                negativeButton(R.string.fino_applet_no_longer_remind) {
                    // The flag is cleared before starting, so later launches skip the dialog.
                    Preferences.remindToStartWebAppWithPC = false
                    start()
                }
            }
            alert.show()
        } else {
            start()
        }
    } else {
        start()
    }
}
