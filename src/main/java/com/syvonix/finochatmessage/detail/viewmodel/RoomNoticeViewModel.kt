/*
 * ViewModel for a room notice (topic) screen. init loads the room for the current session, decides
 * whether the notice may be edited and whether publisher info shows, and exposes this through
 * LiveData. clearNotice and publishNotice write the room topic through the room's updateTopic.
 * After a successful non-empty publish, it also sends a text message with an "@all" mention. The
 * outcome lands in mPublishResult. init must run before any other method, because mRoom and
 * messageSendService are lateinit.
 */
package com.syvonix.finochatmessage.detail.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.repository.matrix.roomType
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.google.gson.JsonPrimitive
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.message.Signal

class RoomNoticeViewModel : ViewModel() {

    private lateinit var mRoom: Room
    private lateinit var messageSendService : MessageSendService

    val enableEdit = MutableLiveData<Boolean>()
    val mIsInEditMode = MutableLiveData<Boolean>()
    val mName = MutableLiveData<String>()
    val mTime = MutableLiveData<String>()
    val mNotice = MutableLiveData<String>()
    val mPublishInfoVisibility = MutableLiveData<Boolean>()
    /**
     * First is the success flag, second is a string resource id describing the outcome.
     */
    val mPublishResult = MutableLiveData<Pair<Boolean, Int>>()

    fun getRoomType(): String {
        return mRoom.roomType
    }

    fun isAdmin(): Boolean{
        return RoomUtils.isAdmin(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, mRoom)
    }

    fun isArchived(): Boolean{
        return mRoom.state.archive
    }

    @SuppressLint("CheckResult")
    fun init(roomId: String) {
        mRoom = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(roomId)

        messageSendService = MessageSendService(
                ServiceFactory.getInstance().sessionManager.currentSession!!, mRoom)

        // Non-admins never edit. Admins may edit when no topic event exists, or when the topic is
        // empty and the room is not archived. Otherwise the notice is read-only and publish info
        // is shown. The non-admin branch and the admin branch with no event leave
        // mPublishInfoVisibility unset.
        val latestTopicEvent = RoomUtils.getLatestTopicEvent(mRoom)
        if (!RoomUtils.isAdmin(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, mRoom)) {
            enableEdit.value = false
            mNotice.value = RoomUtils.getRoomTopic(mRoom)
        } else {
            if (latestTopicEvent == null) {
                enableEdit.value = true
                mNotice.value = ""
            } else {
                mNotice.value = RoomUtils.getRoomTopic(mRoom)
                if (mNotice.value.isNullOrEmpty()) {
                    if (!mRoom.state.archive) {
                        enableEdit.value = true
                        mPublishInfoVisibility.value = false
                    } else {
                        enableEdit.value = false
                        mPublishInfoVisibility.value = true
                    }
                } else {
                    enableEdit.value = false
                    mPublishInfoVisibility.value = true
                }

            }
        }

        // Publisher name and time depend only on a topic event existing, not on admin rights.
        if (latestTopicEvent != null) {
            mName.value = RoomUtils.getUserDisplayName(latestTopicEvent.sender, mRoom.state)
            mTime.value = RoomSummaryUtils.getFormattedTimestamp(ServiceFactory.getInstance().sessionManager.applicationContext, latestTopicEvent)
        }

    }

    /**
     * Blank input is normalised to "" before comparing with the current notice. For example,
     * current "" with input "  " gives NO_CHANGE, current "abc" with "  " gives CLEARED, and
     * current "abc" with "xyz" gives CHANGED.
     */
    fun getStatus(notice: String?): Int {
        val noticeStr = if (notice.isNullOrBlank()) "" else notice
        return when {
            mNotice.value == noticeStr -> STATUS_NO_CHANGE
            noticeStr.isBlank() -> STATUS_CLEARED
            else -> STATUS_CHANGED
        }
    }

    fun isNoticeEmpty(): Boolean {
        return mNotice.value.isNullOrEmpty()
    }

    fun clearNotice(){
        updateRoomTopic("", RoomUtils.getRoomTopicToSet(mRoom, ""))
    }

    fun publishNotice(notice: String) {
        updateRoomTopic(notice, RoomUtils.getRoomTopicToSet(mRoom, notice))
    }

    private fun updateRoomTopic(notice: String, roomTopic: String){

        mRoom.updateTopic(roomTopic, object : ApiCallback<Void> {
            // Taken from the raw notice, not the derived topic, so clearNotice's "" always counts
            // as a clear.
            private val isClear = notice.isEmpty()

            override fun onSuccess(info: Void?) {
                if (isClear){
                    // postValue can be called from any thread, so it works even if the callback
                    // runs off the main thread.
                    mPublishResult.postValue(true to R.string.clear_succeed)
                } else {
                    val atAll = "@"+ServiceFactory.getInstance().sessionManager.applicationContext.getString(R.string.at_all)
                    // Built as room type, notice label, the notice text, then "@" plus the
                    // localized all-text, each on its own line.
                    val content = mRoom.roomType +
                            context.getString(R.string.fc_message_notice) + "\n" + notice + "\n" + atAll
                    // The signal marks the trailing "@all" mention
                    messageSendService.sendTextMessage(content, null, null,
                            listOf(Signal("@", JsonPrimitive("@all"), content.lastIndexOf(atAll), content.lastIndex + 1)))
                    // Success is posted once the topic update succeeds; the result of the message
                    // send just above is not checked here.
                    mPublishResult.postValue(true to R.string.publish_succeed)
                }
            }

            override fun onNetworkError(e: Exception?) {
                onError(isClear)
            }

            override fun onMatrixError(e: MatrixError?) {
                onError(isClear)
            }

            override fun onUnexpectedError(e: Exception?) {
                onError(isClear)
            }
        })
    }
    /**
     * All three error callbacks route here and pick the failure string matching the attempted
     * action.
     */
    fun onError(cleared: Boolean) {
        mPublishResult.postValue(false to if (cleared) R.string.clear_failed else R.string.publish_failed)
    }

    /**
     * Return codes of getStatus.
     */
    companion object {
        const val STATUS_NO_CHANGE = 0
        const val STATUS_CHANGED = 1
        const val STATUS_CLEARED = 2
    }
}
