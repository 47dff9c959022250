/*
 * Gets the reply to the leave request that LeaveRoomTimerConsumer sends, and reaches the activity
 * through it; all three error kinds go to one logging helper.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

/*
退出房间的接口请求回调，错误时记录 localizedMessage 日志，成功时关闭页面
*/
class LeaveRoomApiCallback(private val outer: LeaveRoomTimerConsumer): ApiCallback<Void> {

    private fun onError(error: String) {
        Log.e("RoomDetailActivity", error)
    }

    override fun onMatrixError(e: MatrixError) {
        onError(e.localizedMessage)
    }

    override fun onNetworkError(e: Exception) {
        // onError takes a non-null String, so a missing localized message is replaced before the
        // call.
        onError(e.localizedMessage ?: "")
    }

    override fun onUnexpectedError(e: Exception) {
        onError(e.localizedMessage ?: "")
    }

    override fun onSuccess(info: Void?) {
        // The screen closes only after the leave succeeds; on any error it stays open.
        outer.activity.finish()
    }
}
