/*
 * Maps each kick reply onto the activity's mRootLeavingRoom flag: success sets it true, while a
 * Matrix, network or unexpected error sets it false and drops the error.
 */
package com.syvonix.finochatmessage.detail.view

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

/*
退出群时，提出群时的接口回调，给mRootLeavingRoom赋值
*/
class KickMemberApiCallback(private val outer: DeleteExitEventCallback): ApiCallback<Void> {

    override fun onMatrixError(e: MatrixError?) {
        outer.activity.mRootLeavingRoom = false
    }

    override fun onNetworkError(e: Exception?) {
        outer.activity.mRootLeavingRoom = false
    }

    override fun onUnexpectedError(e: Exception?) {
        outer.activity.mRootLeavingRoom = false
    }

    override fun onSuccess(info: Void?) {
        outer.activity.mRootLeavingRoom = true
    }
}
