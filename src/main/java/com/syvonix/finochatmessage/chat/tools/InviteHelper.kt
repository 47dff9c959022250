/*
 * Holds intent action names for the login, account-opening and signing screens. toSignActivity
 * restricts its intent to the app's own package.
 */
package com.syvonix.finochatmessage.chat.tools

import android.app.Activity
import android.content.Intent

object InviteHelper {

    const val ACTION_LOGIN = "swan.native.login"
    const val ACTION_OPEN_ACCOUNT = "swan.native.open_account"
    const val ACTION_SIGN = "swan.native.sign"

    fun toSignActivity(activity: Activity) {
        val intent = Intent(ACTION_SIGN).apply { setPackage(activity.packageName) }
        activity.startActivity(intent)
    }
}
