/*
 * Sends a system notice to the chat server for rooms whose topic names a "dispatch" customer
 * service. The request carries the account level, the signed flag, the room ID and two member IDs.
 * Which member ID goes in which field depends on whether the app runs as the retail or the staff
 * type. The call runs on the IO scheduler, and both its result and any error are ignored.
 */
package com.syvonix.finochatmessage.chat.tools

import com.syvonix.finochat.repository.account.RetailAccountHelper
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.model.SendRoomSystemNoticeRequest
import com.syvonix.finochatmessage.rest.ChatApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.data.Room

object ComplianceHelper {


    fun sendComplianceSystemNotice(room: Room) {
        val customerService = room.roomTopicProperty.custService
        // Returns early when the topic has no customer service entry or its type is anything other
        // than "dispatch".
        if (customerService?.type != "dispatch") {
            return
        }
        // A missing account level is sent as 0.
        val accountType = RetailAccountHelper.accountLevel?.toInt() ?: 0
        val isSigned = RetailAccountHelper.isSigned
        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession.myUserId
        var uid: String? = null
        var gid: String? = null
        // Retail puts the current user in gid and the other member in uid, and staff swaps them.
        // With more than two members, the last non-self member in iteration order wins. Any other
        // app type leaves both fields null.
        if (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) {
            room.members.forEach {
                if (it.userId == myUserId) {
                    gid = it.userId
                } else {
                    uid = it.userId
                }
            }
        } else if (ServiceFactory.getInstance().options.appType == AppType.STAFF.value) {
            room.members.forEach {
                if (it.userId == myUserId) {
                    uid = it.userId
                } else {
                    gid = it.userId
                }
            }
        }

        val roomId = room.roomId
        val sendRoomSystemNoticeRequest =
            SendRoomSystemNoticeRequest(1, accountType, isSigned, roomId, uid, gid)
        // Fire-and-forget: empty handlers mean a failed request is dropped silently.
        RetrofitUtil.retrofit()
            .create(ChatApi::class.java)
            .sendRoomSystemNotice(sendRoomSystemNoticeRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, {})
    }

    /**
     * Reports the sensitiveWords flag from the service options.
     */
    fun isOpen() = ServiceFactory.getInstance().options.swan.sensitiveWords
}
