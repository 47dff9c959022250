/*
 * Forwards a click on a plugin menu item in room details to the client's menu select listener,
 * with the activity, the item and the room id.
 */
package com.syvonix.finochatmessage.detail.view

import android.view.View

import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.IPluginManager

class ExtMenuClickListener(private val menuItem: IPluginManager.MenuItem, private val activity: RoomDetailActivity) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val params = mapOf("roomId" to activity.mRoomId)
        // With no listener registered, the ?. call skips it and the click does nothing.
        FinoChatClient.getInstance().pluginManager().roomDetailMenuSelectListener?.onMenuSelect(
            activity,
            menuItem,
            params
        )
    }
}
