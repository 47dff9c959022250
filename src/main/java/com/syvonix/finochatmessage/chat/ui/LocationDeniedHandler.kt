/*
 * A callback that takes an Activity, ignores it, and only logs that the location request was
 * denied.
 */
package com.syvonix.finochatmessage.chat.ui

import android.app.Activity

import com.syvonix.finochat.utils.Log

internal object LocationDeniedHandler : (Activity) -> Unit {

    override fun invoke(@Suppress("unused") activity: Activity) {
        Log.e("RoomActivity", "请求位置信息被拒绝")
    }

}
