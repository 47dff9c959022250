/*
 * Implements ISwanManager by forwarding each request to the REST services swanService or
 * apiService and relaying the outcome through an optional ApiCallback, and opens other screens by
 * ARouter route path. Every request follows one chain: build the call, apply asyncIO, send
 * failures to callback.error through onError, then subscribe with a success handler that hands the
 * result on and an error handler that only logs under TAG. User ids for the notice calls and the
 * authorization value for the QR link come from the current session of ServiceFactory's session
 * manager, read at call time. A null callback is allowed and simply drops the result.
 */
package com.syvonix.finchat

import android.app.Activity
import android.content.Context
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onError
import com.syvonix.finochat.model.SenseIdReq
import com.syvonix.finochat.model.swan.NoticeReq
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.rest.swanService
import com.syvonix.finochat.services.ApiCallback
import com.syvonix.finochat.services.ISwanManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.alibaba.android.arouter.launcher.ARouter
import okhttp3.ResponseBody

/**
 * Keeps no state of its own; every call reads ServiceFactory afresh, so results depend on
 * whichever session is current when the call runs.
 */
class SwanManager : ISwanManager {

    override fun init(context: Context?) {

    }

    override fun injectDrawApi(activity: Activity) {
        
    }

    override fun updateOrderNotice(orderStatusEnable: Boolean, enable: Boolean, callback: ApiCallback<Boolean?>?) {
        // The request is keyed by the current session's myUserId; with no session the empty string
        // is sent rather than failing early. Both flags travel in one NoticeReq, orderStatusEnable
        // first, then enable.
        swanService.updateNotice(ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId ?: "", NoticeReq(orderStatusEnable, enable))
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    // The response value is ignored: any completed request is reported as true, so
                    // the callback never carries the state the server saved.
                    callback?.success(true)
                }, {
                    // This consumer only logs; the caller is told of the failure by the onError
                    // step above.
                    Log.e(TAG, "updateOrderNotice", it)
                })
    }

    override fun qrCode(queryString: String, callback: ApiCallback<String?>?) {
        apiService.getWechatSenseId(SenseIdReq(queryString))
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    // The session is read when the response arrives, not when the request starts.
                    // If there is no current session by then, the callback receives an error. The
                    // senseId from the response and the session's authorization value
                    // are both placed in the URL's query string.
                    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                    if (session == null) {
                        callback?.error(IllegalStateException("No current session"))
                    } else {
                        // Only senseId and the jwt value vary here; the base comes from
                        // apiURLTrimmed and the path, type and page parameters are fixed text.
                        callback?.success("${ServiceFactory.getInstance().options.apiURLTrimmed}/api/v1/wechat-service/wxa/qrcode/share?" +
                                "type=SWAM_IM&senseId=${it.senseId}&path=pages/login/index&jwt=${session.credentials.authorization}")
                    }
                },{
                    Log.e(TAG, "qrCode", it)
                })
    }

    override fun noticeActivity(context: Context) {
        // Navigates by route string alone with no extras; ARouter resolves the path to its
        // registered screen and starts it from the given context.
        ARouter.getInstance().build("/finowork/noticeActivity").navigation(context)
    }

    override fun fetchOrderNotice(callback: ApiCallback<ResponseBody?>?) {
        // Same user-id rule as updateOrderNotice: with no current session the query is sent with
        // the empty string.
        swanService.queryNotice(ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId ?: "")
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    // The raw ResponseBody is handed over unparsed, so reading and closing it is
                    // the caller's job.
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchOrderNotice", it)
                })
    }

    override fun netDiskActivity(context: Context) {
        ARouter.getInstance().build("/finonetdisk/space").navigation(context)
    }

    override fun posterActivity(context: Context) {
    }

    override fun forwardArticle(id: String, callback: ApiCallback<ResponseBody?>?) {
        swanService.forwardArticle(id)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "forwardArticle", it)
                })
    }

    override fun orderRecordActivity(context: Context) {

    }

    override fun orderActivity(context: Context, status: Int) {

    }

    override fun personalActivity(context: Context) {

    }

    override fun shareDiskActivity(context: Context, sharedDiskPermission: Boolean?) {
        // The !! turns a null argument into a NullPointerException before any navigation; a
        // non-null value resolves to the Boolean overload below rather than back into this method.
        shareDiskActivity(context, sharedDiskPermission!!)
    }

    override fun fetchUserDetail(id: String, callback: ApiCallback<ResponseBody?>?) {
        swanService.getStaffDetails(id)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchUserDetail", it)
                })
    }

    override fun fetchFeeds(pageIndex: Int, pageSize: Int, callback: ApiCallback<ResponseBody?>?) {
        // pageIndex and pageSize map to the service's named page and size parameters unchanged, so
        // the numbering scheme is whatever the server expects.
        swanService.articles(page = pageIndex, size = pageSize)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchFeeds", it)
                })
    }

    override fun fetchDispatchOrders(id: String, pageIndex: Int, pageSize: Int, callback: ApiCallback<ResponseBody?>?) {
        // The second argument is always null here; fetchRushOrders has the same shape but calls
        // getGrabOrders instead.
        swanService.getDeliverOrders(id, null, pageIndex, pageSize)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchDispatchOrders", it)
                })
    }

    override fun fetchRushOrders(id: String, pageIndex: Int, pageSize: Int, callback: ApiCallback<ResponseBody?>?) {
        swanService.getGrabOrders(id, null, pageIndex, pageSize)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchRushOrders", it)
                })
    }

    override fun fetchUserInfo(id: String, callback: ApiCallback<ResponseBody?>?) {
        swanService.worker(id)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchUserInfo", it)
                })
    }

    override fun fetchMarketingClues(callback: ApiCallback<ResponseBody?>?) {
        swanService.intents()
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "fetchMarketingClues", it)
                })
    }

    override fun unreadSummary(callback: ApiCallback<ResponseBody?>?) {
        swanService.unReadSum()
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "unreadSummary", it)
                })
    }

    override fun orderRecord(id: String, pageIndex: Int, pageSize: Int, callback: ApiCallback<ResponseBody?>?) {
        // Paging is passed by name, as in fetchFeeds, with id as the leading positional argument.
        swanService.orderRecord(id, page = pageIndex, size = pageSize)
                .asyncIO()
                .onError { callback?.error(it) }
                .subscribe({
                    callback?.success(it)
                }, {
                    Log.e(TAG, "orderRecord", it)
                })
    }

    fun shareDiskActivity(context: Context, sharedDiskPermission: Boolean) {
        // Only sharedDiskPermission varies per call; hasCustomer is always false and roomId always
        // the empty string on this path.
        ARouter.getInstance().build("/finonetdisk/sharedDisk").apply {
            withBoolean("sharedDiskPermission", sharedDiskPermission)
            withBoolean("hasCustomer", false)
            withString("roomId", "")
        }.navigation(context)
    }

    companion object {
        /**
         * Log tag shared by every error handler in this class, each adding its method name as the
         * message.
         */
        private const val TAG = "SwanManager"
    }

}
