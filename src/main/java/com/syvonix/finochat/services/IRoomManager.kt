/*
 * Declares an ARouter-provided service that exposes room features to other modules: building
 * intents, rendering event text, viewing media, picking members, reading messages from raw event
 * JSON and sharing files into a room. Callers look it up through ARouter; ShareToFriendActivity
 * uses it this way for file shares.
 */
package com.syvonix.finochat.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.alibaba.android.arouter.facade.template.IProvider
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.google.gson.JsonObject

import java.util.ArrayList

import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

interface IRoomManager : IProvider {

    /**
     * eventId defaults to null, so a room can be opened without targeting a particular event.
     */
    fun getRoomIntent(context: Context, roomId: String, eventId: String? = null): Intent

    fun getTextualDisplay(context: Context, event: Event, roomState: RoomState): CharSequence?

    fun startImageViewer(activity: Activity, items: ArrayList<MediaViewerData>,
                         position: Int, targetView: View?,
                         transitionName: String? = null, smallSize: Boolean = false, fromChat: Boolean = false)

    fun selectRoomMember(context: Activity, roomId: String, requestCode: Int)

    /**
     * The result is nullable, so callers must handle content that yields no Message.
     */
    fun toMessage(eventContent: JsonObject): Message?

    fun shareFilesToRoom(context: Context, items: ArrayList<SharedDataItem>)

}
