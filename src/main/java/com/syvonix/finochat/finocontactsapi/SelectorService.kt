/*
 * Declares an ARouter provider contract for choosing contacts or rooms and for starting room
 * creation, member adding and message forwarding. The selection methods take an Activity and a
 * request code. EXTRA_RESULT_LIST and EXTRA_RESULT_LIST_NAME are the shared extra key names for
 * result lists.
 */
package com.syvonix.finochat.finocontactsapi

import android.app.Activity
import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider

interface SelectorService : IProvider {

    /**
     * Reports a result value, a failure with a code and message, or a cancel through separate
     * calls.
     */
    interface SelectorServiceCallback<T> {
        fun onSuccess(result: T)

        fun onFailure(code: Int, message: String)

        fun onCancel()
    }

    fun selectForBusinessCard(activity: Activity, requestCode: Int)

    fun selectForResultSingle(activity: Activity, requestCode: Int, enableCreate: Boolean? = true)

    fun selectForResult(
        activity: Activity,
        selectedlist: ArrayList<String>,
        outSelectedList: ArrayList<String>,
        requestCode: Int,
        isRequestRecent: Boolean = true
    )

    /**
     * This overload gives enableCreate no default, so a four-argument call resolves to the first
     * overload. Reaching this one needs all six arguments or a named enableCreate.
     */
    fun selectForResult(
        activity: Activity,
        selectedlist: ArrayList<String>,
        outSelectedList: ArrayList<String>,
        requestCode: Int,
        isRequestRecent: Boolean = true,
        enableCreate: Boolean?
    )

    fun createRoom(context: Context)

    fun createGroupByTag(activity: Activity)

    fun createRoomFromRoom(activity: Activity, roomid: String, isShare: Boolean, requestCode: Int? = null)

    fun addMembers(context: Context, roomId: String)

    fun addMembersShareChannel(context: Context, roomId: String)

    fun forwardMessage(context: Context, eventId: String?, callback: ForwardCallback? = null)

    companion object {
        const val EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST"

        const val EXTRA_RESULT_LIST_NAME = "EXTRA_RESULT_LIST_NAME"
    }
}
