/*
 * Turns scanned QR text into an in-app action. The checks in `parse` run in a fixed order:
 * personal profile links, then other URLs, then app-scheme links, then JSON room-adding or
 * user-adding codes, and finally plain text. Because a personal link is also a URL, it must be
 * tested first or it would go to the generic URL branch. `onHandled` is called by the link and
 * text branches, while the JSON branches use `onRoomJoin` or `onFriendAdded` instead.
 */
package com.syvonix.finochat.modules.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.text.isUrl
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.model.qrcode.QrCodeModel
import com.syvonix.finochat.model.qrcode.RoomAddingPayload
import com.syvonix.finochat.model.qrcode.UserAddingPayload
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.router.FinoRouter
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.alert

object QRCodeParser {

    private fun isPersonalQRCodeLink(link: String): Boolean {
        // Matches only links under the configured API base followed by the "/r/" path.
        return link.startsWith(ServiceFactory.getInstance().options.apiURLTrimmed + "/r/")
    }

    /**
     * A null `federation` is passed on as false, and `isQrCode` is always set so the target screen
     * knows the join came from a scan.
     */
    private fun joinChannel(
        context: Context,
        roomId: String,
        inviteUserId: String?,
        preset: String? = null,
        domain: String? = null,
        federation: Boolean?
    ) {
        ARouter.getInstance().build("/finoroom/channelIntroductionActivity")
            .withString("roomId", roomId)
            .withString("inviteUserId", inviteUserId)
            .withBoolean("isQrCode", true)
            .withString("preset", preset)
            .withString("domain", domain)
            .withBoolean("federation", federation ?: false)
            .navigation(context)
    }

    @SuppressLint("CheckResult")
    private fun openPersonalQRCodeLink(context: Context, link: String, action: (() -> Unit)? = null) {
        // When the personal QR feature is off, nothing happens and `action` is never invoked, so
        // the caller's `onHandled` is skipped.
        if (ServiceFactory.getInstance().options.appConfig.mine.personQrCode) {
            // A placeholder scheme and host let the remaining path be split into segments
            Uri.parse("https://a/${link.substringAfter(ServiceFactory.getInstance().options.apiURLTrimmed + "/")}")
                .let { uri ->
                    val fcidEncrypted = uri.pathSegments[1]

                    // The lookup runs on the IO scheduler and its result comes back on the main
                    // thread, so navigation and dialogs run on the UI thread.
                    RetrofitUtil.apiService()
                        .getQRCodeUserInfo(fcidEncrypted)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                                .toActivity(context, it.fcid)
                            // `action` runs after navigation on success; on failure it runs only
                            // when the user confirms the alert.
                            action?.invoke()
                        }, {
                            context.alert("无法找到该用户，请检查你扫描的二维码是否有效") {
                                this.title = "该用户不存在"
                                this.positiveButton(context.getString(R.string.fc_confirm)) { action?.invoke() }
                                this.show()
                            }
                        })
                }
        }
    }

    fun parse(
        activity: Activity,
        intent: Intent?,
        content: String?,
        onHandled: (() -> Unit)? = null,
        onRoomJoin: ((String?, String?, String?, String?, Boolean?) -> Unit)? = null,
        onFriendAdded: (() -> Unit)? = null
    ) {
        content ?: return

        // JSON parsing is tried on all content, including URLs. Non-JSON input yields null instead
        // of throwing.
        val model = try {
            gson.fromJson<QrCodeModel>(content, QrCodeModel::class.java)
        } catch (e: Exception) {
            null
        }
        if (isPersonalQRCodeLink(content)) {
            openPersonalQRCodeLink(activity, content, onHandled)
        } else if (content.isUrl()) {
            // `EXTRA_BROWSER` defaults to true, so the URL is opened unless an intent explicitly
            // sets it to false. In that case only `onHandled` runs.
            if (intent != null && !intent.getBooleanExtra(
                    "EXTRA_BROWSER",
                    true
                )
            ) {
                onHandled?.invoke()
            } else {
                FinoRouter.navigate(activity, content, onHandled)
            }
        } else if (FinoRouter.isFinoScheme(content)) {
            FinoRouter.navigate(activity, content, onHandled)
        } else if (model?.payload != null && model.version >= 1
            && (model.type == "roomAdding" || model.type == "userAdding")
        ) {
            if (model.type == "roomAdding") {
                val qrCodePayload =
                    gson.fromJson<RoomAddingPayload>(
                        model.payload,
                        RoomAddingPayload::class.java
                    )
                val roomId = qrCodePayload.roomId
                val senderId = qrCodePayload.senderId
                val expireTs = qrCodePayload.expireTs
                val domain = qrCodePayload.domain
                val federation = qrCodePayload.federation
                val preset = qrCodePayload.preset

                // A null `federation` counts as non-federated. Such rooms must carry the same
                // domain as the API host, so a null domain is rejected unless the host is also
                // null.
                if (federation == null || federation == false) {
                    if (domain != Uri.parse(ServiceFactory.getInstance().options.apiURL).host) {
                        return Toast.makeText(activity, "您没有权限加入此房间", Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                // The checks are ordered so that only the first failing one shows a message. A
                // null `expireTs` counts as expired, and the value is compared in epoch
                // milliseconds.
                if (roomId == null) {
                    Toast.makeText(activity, "该房间Id无效", Toast.LENGTH_SHORT).show()
                } else if (expireTs == null || System.currentTimeMillis() > expireTs) {
                    Toast.makeText(activity, "二维码已失效", Toast.LENGTH_SHORT).show()
                } else if (senderId.isNullOrBlank()) {
                    Toast.makeText(activity, "邀请人Id无效", Toast.LENGTH_SHORT).show()
                } else if (onRoomJoin == null) {
                    joinChannel(activity, roomId, senderId, preset, domain, federation)
                } else {
                    onRoomJoin.invoke(roomId, senderId, preset, domain, federation)
                }
            } else {
                val payload =
                    gson.fromJson<UserAddingPayload>(
                        model.payload,
                        UserAddingPayload::class.java
                    )
                val senderId = payload.senderId
                // Only `senderId` is validated; `onFriendAdded` fires after navigation to the
                // friend info screen.
                if (senderId == null) {
                    Toast.makeText(activity, "该二维码用户ID无效", Toast.LENGTH_SHORT).show()
                } else {
                    ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                        .toActivity(activity, senderId)
                    onFriendAdded?.invoke()
                }
            }
        } else {
            // Anything not recognised above is shown as raw text before `onHandled` runs.
            TextViewerActivity.start(activity, content, false)
            onHandled?.invoke()
        }
    }
}
