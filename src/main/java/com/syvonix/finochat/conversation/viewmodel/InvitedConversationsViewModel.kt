/*
 * Builds the invitation list from the current session's room summaries, keeping only invites. It
 * splits them by the age of each invite event into a recent section and an older section, each
 * headed by a category title. The work runs in an Observable whose result is posted to
 * conversationsLiveData, so the fragment gets one list per call.
 */
package com.syvonix.finochat.conversation.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.finochat.components.text.zeroTimeDate
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.CateGoryModel
import com.syvonix.finochat.conversation.model.SummaryModel
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.getRoomDisplayName
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.Observable
import org.gallarel.androidsdk.util.Log

class InvitedConversationsViewModel(application: Application) :
    BaseConversationsViewModel(application) {

    companion object {

        private const val LOG_TAG = "InvitedConversationsVM"
    }

    @SuppressLint("CheckResult")
    override fun loadConversations() {
        // The session, data handler and store are read on the calling thread before the stream
        // starts. The !! operators throw here if no session or data handler is present.
        val sessionManager = ServiceFactory.getInstance().sessionManager
        val currentSession = sessionManager.currentSession!!
        val dataHandler = currentSession.dataHandler!!
        val store = dataHandler.store
        // fromCallable defers loading the summaries until subscribe is called.
        Observable.fromCallable {
            RoomSummaryUtils.loadRoomSummaries(currentSession)
        }.map {
            it.inviteSummaries ?: emptyList()
        }.map { summaries ->
            when {
                // No invites gives an empty list with no headers, which the fragment shows as its
                // empty state.
                summaries.isEmpty() -> emptyList<BaseModel>()
                else -> {
                    // Invites older than three days go into a separate section
                    val before = arrayListOf<BaseModel>()
                    val after = arrayListOf<BaseModel>()
                    val now = System.currentTimeMillis()
                    summaries.forEach {
                        val room = store.getRoom(it.roomId)
                        val invitedRoomInviteEvent =
                            RoomSummaryUtils.getInvitedRoomInviteEvent(currentSession, room, it)
                        val originServerTs = invitedRoomInviteEvent.originServerTs
                        val zeroTimeDate = zeroTimeDate(originServerTs)

                        // Whole days come from integer division of the milliseconds by 86400000. A
                        // gap of 3.9 days gives 3, which is not over 3, so that invite counts as
                        // recent. A gap of 4.2 days gives 4, so it goes to the older section.
                        val invitedDays = (now - zeroTimeDate) / (1000 * 60 * 60 * 24)

                        if (invitedDays > 3) {
                            before += SummaryModel(
                                it,
                                false,
                                getRoomDisplayName(it, currentSession)
                            )
                        } else {
                            after += SummaryModel(
                                it,
                                false,
                                getRoomDisplayName(it, currentSession)
                            )
                        }
                    }
                    // Recent invites come first. A header is added only for a section that has
                    // items, so a list holding only old invites starts with the older header.
                    val result = arrayListOf<BaseModel>()
                    if (after.isNotEmpty()) {
                        result += CateGoryModel(
                            ServiceFactory.getInstance().sessionManager.applicationContext
                                .getString(R.string.fino_conversation_last_three_days)
                        )
                        result += after
                    }
                    if (before.isNotEmpty()) {
                        result += CateGoryModel(
                            ServiceFactory.getInstance().sessionManager.applicationContext
                                .getString(R.string.fino_conversation_three_days_ago)
                        )
                        result += before
                    }
                    result
                }
            }
        }.asyncIO()
            .subscribe({
                conversationsLiveData.postValue(it)
            }, {
                // Errors are only logged, so the previously posted list stays in place.
                Log.e(LOG_TAG, "loadConversations : ${it.localizedMessage}")
            })
    }
}
