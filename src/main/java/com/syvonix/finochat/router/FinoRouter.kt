/*
 * Routes a link string to an in-app screen, a QR-code lookup or a web page. The first navigate
 * checks the link against the app's own scheme and three fixed scheme prefixes, then matches the
 * text after "://" against the path constants below to choose an ARouter destination. Other links
 * are compared with the API base URL plus "/r/" or "/g/" and passed to the personal or room QR
 * handlers; anything else opens WebViewActivity. The QR handlers query the REST service and show
 * either the target screen or a not-found alert, and call the optional complete callback on
 * success or when the alert is confirmed.
 */
package com.syvonix.finochat.router

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.gotoLaunch
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.matrix.canEnterRoom
import com.syvonix.finochat.repository.matrix.isFcid
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.UrlParse
import com.syvonix.finochat.sdk.FinoChatClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.alert

object FinoRouter {

    /**
     * Compared with the whole text after "://", so it only matches with no query string attached.
     */
    private const val PATH_WORK_TODO = "work/todoList"
    /**
     * These regexes are used with matches(), so they must cover the whole path. The (.*) group
     * keeps everything after the prefix, including any "?query", which some callers strip
     * themselves.
     */
    private val PATH_WORK_TASK = "work/task/(.*)".toRegex()
    private val PATH_WORK_NOTICE = "work/notice/(.*)".toRegex()
    private val PATH_CHAT_HISTORY = "/swan/native/chathistory"
    private val PATH_CHAT_ROOM = "chat/room/(.*)".toRegex()
    private const val PATH_SWAN_SHARE_DISK = "/native/shareNetdisk"
    private val PATH_SWAN_POSTER = "swan/native/poster"
    private val PATH_APPLET = "applet/appid/(.*)".toRegex()
    private val SCHEME_HTTP = "http://"
    private val SCHEME_HTTPS = "https://"

    /**
     * Read again from the string resource on every access.
     */
    private val FINO_SCHEME: String
        get() {
            return ServiceFactory.getInstance().sessionManager
                .applicationContext.getString(R.string.app_scheme)
        }

    private fun isPersonalQRCodeLink(link: String): Boolean {
        return link.startsWith(ServiceFactory.getInstance().options.apiURLTrimmed + "/r/")
    }

    private fun isRoomQRCodeLink(link: String): Boolean {
        return link.startsWith(ServiceFactory.getInstance().options.apiURLTrimmed + "/g/")
    }

    @SuppressLint("CheckResult")
    private fun openPersonalQRCodeLink(
        context: Context,
        link: String,
        complete: (() -> Unit)? = null
    ) {
        val config = ServiceFactory.getInstance().options.appConfig
        if (!config.mine.personQrCode) return

        val qrCodeModel = "https://a/" + link
            .substringAfter(ServiceFactory.getInstance().options.apiURLTrimmed + "/")

        val uri = Uri.parse(qrCodeModel)
        // This requires a segment after "/r/". Without it, the not-found alert is shown.
        val mid = uri.pathSegments.getOrNull(1)
        if (mid == null) {
            // No dialog is shown over a finishing or destroyed activity, and complete is not
            // called in that case.
            if (context is Activity && (context.isDestroyed || context.isFinishing)) return
            context.alert("无法找到该用户，请检查你扫描的二维码是否有效") {
                title = "该用户不存在"
                positiveButton(context.getString(R.string.fc_confirm)) {
                    complete?.invoke()
                }
            }.show()
            return
        }

        // On success, the fcid returned by the server opens the friend-info screen through the
        // IFriendInfoManager service.
        RetrofitUtil.apiService().getQRCodeUserInfo(mid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                    .toActivity(context, it.fcid)
                complete?.invoke()
            }, {
                if (context is Activity) {
                    if (context.isDestroyed || context.isFinishing) {
                        return@subscribe
                    }
                }
                context.alert("无法找到该用户，请检查你扫描的二维码是否有效") {
                    title = "该用户不存在"
                    positiveButton(context.getString(R.string.fc_confirm)) {
                        complete?.invoke()
                    }
                }.show()
            })
    }

    @SuppressLint("CheckResult")
    private fun openRoomQRCodeLink(
        context: Context,
        link: String,
        complete: (() -> Unit)? = null
    ) {
        // Shared by the early validation failures and the request error. It skips the alert for a
        // finishing activity, and complete runs only when the user confirms.
        fun alertChannelNotFound() {
            if (context is Activity) {
                if (context.isDestroyed || context.isFinishing) {
                    return
                }
            }
            context.alert(R.string.fc_invalid_channel, R.string.fc_channel_not_found) {
                positiveButton(context.getString(R.string.fc_confirm)) {
                    complete?.invoke()
                }
            }.show()
        }

        val qrCodeModel = "https://a/" + link
            .substringAfter(ServiceFactory.getInstance().options.apiURLTrimmed + "/")

        val uri = Uri.parse(qrCodeModel)
        val pathSegments = uri.pathSegments
        // A link such as "<api>/g/" parses to ["g"], so it fails here before any request is made.
        if (pathSegments.isNullOrEmpty() || pathSegments.size < 2) {
            alertChannelNotFound()
            return
        }

        var inviteUserId: String? = null

        // "/g/<fcid>/<code>" gives three segments: the inviter fcid and the channel code.
        // "/g/<code>" gives two, leaving inviteUserId null. Any segments after the third are
        // ignored.
        val code =
            if (pathSegments.size > 2) {
                val fcid = pathSegments[1]
                inviteUserId = fcid
                // The inviter segment must pass isFcid, otherwise the channel code is never looked
                // up.
                if (!isFcid(fcid)) {
                    alertChannelNotFound()
                    return
                }
                pathSegments[2]
            } else {
                pathSegments[1]
            }

        RetrofitUtil.apiService().getQRCodeChannelInfo(code)
            .asyncIO()
            .subscribe({
                val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                // Members who can already enter the room go straight to it, with CLEAR_TOP.
                // Everyone else gets the channel introduction, carrying the inviter and a QR flag.
                if (session.canEnterRoom(it.roomId)) {
                    val arouter = ARouter.getInstance()
                        .build("/finoroom/roomActivity")
                        .withString("roomId", it.roomId)
                        .addFlags(FLAG_ACTIVITY_CLEAR_TOP)

                    arouter.navigation(context)
                } else {
                    val arouter = ARouter.getInstance().build("/finoroom/channelIntroductionActivity")
                        .withString("roomId", it.roomId)
                        .withString("inviteUserId", inviteUserId)
                        .withBoolean("isQrCode", true)
                    arouter.navigation()
                }
                complete?.invoke()
            }, {
                // A failed lookup shows the same alert as a malformed link.
                alertChannelNotFound()
            })
    }

    /**
     * complete runs right after the activity start is requested, not when the page closes.
     */
    private fun startWebView(context: Context, link: String, complete: (() -> Unit)? = null) {
        WebViewActivity.start(context, link)
        complete?.invoke()
    }

    /**
     * Prefix checks only, so any text after the scheme passes.
     */
    fun isFinoScheme(link: String): Boolean {
        return link.startsWith(FINO_SCHEME)
                || link.startsWith("fino://")
                || link.startsWith("finchat://")
                || link.startsWith("finapplet://")
    }

    /**
     * @param link 目标链接
     * @return 是否是Fino 内部Scheme
     */
    fun navigate(context: Context, link: String, complete: (() -> Unit)? = null): Boolean {
        // The return value only reports whether the link used a Fino scheme. QR and web links are
        // still opened but return false, and complete is not passed to any of the scheme-branch
        // destinations.
        if (isFinoScheme(link)) {
            val uri = Uri.parse(link)
            val path = link.substringAfter("://")
            // The first matching branch wins, so the exact to-do path is checked before the regex
            // patterns.
            when {
                path == PATH_WORK_TODO -> { //待办事宜
                    ARouter.getInstance().build("/finowork/todoListActivity").navigation(context)
                }

                uri.path == PATH_SWAN_SHARE_DISK -> { //分享网盘文件
                    ARouter.getInstance().build("/finonetdisk/sharedDiskDetail")
                        .withString("EXTRA_NETDISK_ID", uri.getQueryParameter("netdiskId"))
                        .navigation(context)
                }

                path.matches(PATH_CHAT_ROOM) -> { //打开Room
                    // Unlike the applet, task and notice branches, the room id keeps any "?..."
                    // suffix.
                    val roomId = PATH_CHAT_ROOM.find(path)?.groupValues?.get(1)
                    FinoChatClient.getInstance().chatUIManager().startRoomChat(context, roomId)
                }

                path.matches(PATH_APPLET) -> { //打开小程序
                    val appId = PATH_APPLET.find(path)?.groupValues?.get(1)
                        ?.substringBefore("?")
                    val params = UrlParse.getUrlParams(link)
                    FinoChatClient.getInstance().appletManager.startApp(context, appId, params)
                }

                path.matches(PATH_WORK_TASK) -> { //打开任务详情
                    val taskId = PATH_WORK_TASK.find(path)?.groupValues?.get(1)
                        ?.substringBefore("?")
                    ARouter.getInstance().build("/finowork/taskDetailActivity")
                        .withString("taskId", taskId)
                        .navigation(context)
                }

                path.matches(PATH_WORK_NOTICE) -> { //打开公告详情
                    val noticeId = PATH_WORK_NOTICE.find(path)?.groupValues?.get(1)
                        ?.substringBefore("?")
                    ARouter.getInstance().build("/finowork/noticeDetailActivity")
                        .withString("noticeId", noticeId)
                        .navigation(context)
                }

                else -> {
                    // Fino-scheme links with an unrecognised path open the launch screen.
                    context.gotoLaunch()
                }
            }
            return true
        } else {
            if (isPersonalQRCodeLink(link)) {
                openPersonalQRCodeLink(context, link, complete)
            } else if (isRoomQRCodeLink(link)) {
                openRoomQRCodeLink(context, link, complete)
            } else {
                startWebView(context, link, complete)
            }
        }

        return false
    }

    /**
     * @param link 目标链接
     */
    fun navigate(
        context: Context,
        link: String,
        title: String? = null,
        canShowTop: Int = 0,
        appId: String? = null
    ) {
        // Only http and https links are handled; any other link returns without doing anything.
        // The QR handlers are called here without a complete callback.
        if (link.startsWith(SCHEME_HTTP) || link.startsWith(SCHEME_HTTPS)) {
            if (isPersonalQRCodeLink(link)) {
                openPersonalQRCodeLink(context, link)
            } else if (isRoomQRCodeLink(link)) {
                openRoomQRCodeLink(context, link)
            } else {
                // appId is passed as the web view's webApp argument.
                WebViewActivity.start(context = context, url = link, webApp = appId)
            }
        }
    }

}
