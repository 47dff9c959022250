/*
 * Declares an ARouter-provided service that manages calls across one or more sessions. It covers
 * one-to-one calls, which are opened through an intent and hung up by call id, and Jitsi calls
 * tied to room widgets. It also reacts to room events, such as leaving a room or a member being
 * kicked, that affect a live call.
 */
package com.syvonix.finochat.services

import android.content.Context
import android.content.Intent

import com.alibaba.android.arouter.facade.template.IProvider
import com.syvonix.finochat.repository.widgets.Widget

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.call.IMXCall
import org.gallarel.androidsdk.data.Room

interface ICallsManager : IProvider {

    fun addSession(session: MXSession)

    fun removeSession(session: MXSession)

    fun getActiveSingleCall(): IMXCall?


    fun isFloatingWindowShowing(): Boolean

    fun hasActiveCall(): Boolean

    //检测单聊是否还存在,不存在则关闭掉该通话界面
    fun checkDeadSingleCalls()

    //  call state
    //主动退聊天室时调用
    fun onPreparingToLeaveRoom(roomId: String?)

    // 监听房间成员的踢出事件
    fun onRoomOwnerKickMember(roomId: String?, kickedUserId: String?)


    fun onCreateWidget(session: MXSession, room: Room, widgetId: String, params: Map<String, Any>)

    // 由于监听到jitsi通话状态变化
    fun onJitsiCallUpdate(widget: Widget)

    /**
     * Both arguments default to null, so callers can hang up without naming a room or a widget.
     */
    fun hangUpJitSiCall(roomId: String? = null, widgetId: String? = null)

    fun joinJitsiCall(widget: Widget)


    //  singleCall
    fun getSingleCallIntent(context: Context, callId: String, isIncomingCall: String): Intent

    fun hangUpSingleCall(callid: String)


}
