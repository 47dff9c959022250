/*
 * Implements IRoomManager by handing each room request to a screen or helper in this module:
 * opening a room, picking members, turning JSON into messages, sharing files through a chat
 * selector and opening the media viewer. It keeps no state, so its methods can be called in any
 * order.
 */
package com.syvonix.finochatmessage.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.share.SharedFile
import com.syvonix.finochat.modules.room.select.chatselector.ChatSelector
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.IRoomManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.detail.view.RoomMembersActivity
import com.syvonix.finochatmessage.model.convo.ConvoLayoutFactory
import com.google.gson.JsonObject
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import java.util.ArrayList

class RoomManager : IRoomManager {
    /**
     * The body is empty because the class has no fields to set up.
     */
    override fun init(context: Context?) {
    }

    override fun getRoomIntent(context: Context, roomId: String, eventId: String?): Intent {
        return RoomActivity.newIntent(context, roomId, eventId)
    }

    override fun selectRoomMember(activity: Activity, roomId: String, requestCode: Int) {
        // Passes a fixed title, the number 5 and a list holding only "join" to the member picker,
        // along with requestCode so the caller can match the result.
        RoomMembersActivity.startForResult(
            activity,
            "选择成员",
            roomId,
            5,
            arrayListOf("join"),
            requestCode
        )
    }

    override fun toMessage(jsonObject: JsonObject): Message? {
        // Only convo UI messages are converted here
        val msgType = jsonObject["msgtype"]?.asString
        // If the "msgtype" key is missing, msgType is null and fails the comparison, so the method
        // returns null and does not throw.
        return if (msgType == "fc.convo.ui") ConvoLayoutFactory.toConvMessage(jsonObject)
        else null
    }

    override fun shareFilesToRoom(context: Context, sharedDataItems: ArrayList<SharedDataItem>) {
        // The current session's user id may be null when no session exists, and it is passed on as
        // is. The selector allows only one target and search, and it carries the items wrapped in
        // a SharedFile.
        ChatSelector.from(context)
            .userId(ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId)
            .title(context.getString(R.string.send_settings))
            .maxSelectableCount(1)
            .allowSearch(true)
            .action(3)
            .params1(SharedFile(sharedDataItems))
            .build()
            .start()
    }

    override fun startImageViewer(
        activity: Activity,
        mediaViewerData: ArrayList<MediaViewerData>,
        position: Int,
        view: View?,
        transitionName: String?,
        animate: Boolean,
        showSaveButton: Boolean
    ) {
        ImageVideoViewerActivity.start(
            activity, mediaViewerData, position, view, transitionName,
            animate, showSaveButton
        )
    }

    override fun getTextualDisplay(context: Context, event: Event, roomState: RoomState): CharSequence? {
        // This always returns null, so callers get no text for any event.
        return null
    }
}
