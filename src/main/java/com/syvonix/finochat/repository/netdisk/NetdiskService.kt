/*
 * Wraps the netdisk REST API for forwarding, combined forwarding and favoriting files, and reports
 * an operation trace after some successful calls. forwardMultiple and combineForwardNetdisk return
 * the API Single for the caller to subscribe to. favorite and favoriteNoTip wrap the call with
 * asyncIO, subscribe themselves and report the outcome through toasts. reportTrace only logs its
 * own failures, which never reach the caller's flow.
 */
package com.syvonix.finochat.repository.netdisk

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.CombineForwardNetdiskReq
import com.syvonix.finochat.model.space.CombineForwardNetdiskSuccResp
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.model.space.ForwardMultiReq
import com.syvonix.finochat.model.space.ForwardMultiRsp
import com.syvonix.finochat.model.space.Operation
import com.syvonix.finochat.model.space.ReportTraceReq
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.TraceDevice
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.Single
import retrofit2.HttpException

object NetdiskService {

    const val TAG = "NetdiskService"

    @JvmStatic
    fun forwardMultiple(req: ForwardMultiReq): Single<ForwardMultiRsp> {
        // The trace runs inside doOnSuccess, so it fires only once the caller subscribes and the
        // forward succeeds, and its result does not change the returned Single.
        return baseNetDiskApi.forwardMultiple(req)
                .doOnSuccess {
                    // Trace is only reported when forwarding from a netdisk item
                    if (req.srcNetdiskID != null) {
                        reportTrace(req.srcRoom, Operation.FORWARD, req.srcNetdiskID!!, it.successRes)
                    }
                }
    }


    @SuppressLint("CheckResult")
    fun combineForwardNetdisk(ids: ArrayList<String>): Single<CombineForwardNetdiskSuccResp> {
        // This needs a current session; the !! throws when the method is called, before any
        // request is built, if none exists.
        val req = CombineForwardNetdiskReq(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, ids)
        return baseNetDiskApi.combineForward(req)
    }

    @SuppressLint("CheckResult")
    fun favorite(context: Context, fileReq: FileReq) {
        asyncIO(baseNetDiskApi.favorite(fileReq)).doOnSuccess { rsp ->
            if (SpaceFile.mediaMessageType.contains(fileReq.type) && fileReq.srcNetdiskID != null) {
                reportTrace(fileReq.srcRoom, Operation.FAVORITE, fileReq.srcNetdiskID!!, listOf(rsp.netDiskID))
            }
        }.subscribe({
            Toast.makeText(context, R.string.favorite_success, Toast.LENGTH_SHORT).show()
        }, {
            // HTTP 406 gets a dedicated message, and every other error shows the generic failure
            // toast.
            if (it is HttpException && it.code() == 406) {
                Toast.makeText(context, "您的存储空间已满，请联系管理员或删除部分文件", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
            }
            Log.e("FavoriteOption", "", it)
        })
    }

    @SuppressLint("CheckResult")
    fun favoriteNoTip(context: Context, fileReq: FileReq) {
        // Same flow as favorite, but success shows no toast; failures still do.
        asyncIO(baseNetDiskApi.favorite(fileReq)).doOnSuccess { rsp ->
            if (SpaceFile.mediaMessageType.contains(fileReq.type) && fileReq.srcNetdiskID != null) {
                reportTrace(fileReq.srcRoom, Operation.FAVORITE, fileReq.srcNetdiskID!!, listOf(rsp.netDiskID))
            }
        }.subscribe({

        }, {
            if (it is HttpException && it.code() == 406) {
                Toast.makeText(context, "您的存储空间已满，请联系管理员或删除部分文件", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
            }
            Log.e("FavoriteOption", "", it)
        })
    }

    @SuppressLint("CheckResult")
    fun reportTrace(roomId: String?, operation: Operation, netdiskID: String, netdiskIds: List<String>?) {
        // A new TraceDevice is built for each report, and the operation is sent by its enum name.
        asyncIO(baseNetDiskApi.reportTrace(ReportTraceReq(
                roomId, operation.name, netdiskID, netdiskIds, TraceDevice()
        ))).subscribe({

        }, {
            Log.e(TAG, "reportTrace", it)
        })
    }
}
