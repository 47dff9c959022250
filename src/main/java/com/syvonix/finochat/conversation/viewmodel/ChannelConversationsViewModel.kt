/*
 * Loads rooms for the channel list. Summaries from getAllChannels are gathered into invited,
 * favourite and common lists as they arrive. They are turned into display models only once the
 * stream completes.
 */
package com.syvonix.finochat.conversation.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.conversation.data.getAllChannels
import com.syvonix.finochat.conversation.data.mapToSummaryModels
import com.syvonix.finochat.repository.matrix.RoomSummaries
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.data.RoomSummary

class ChannelConversationsViewModel(application: Application) : BaseConversationsViewModel(application) {

    companion object {

        private const val LOG_TAG = "ChannelConversationsViewModel"
    }

    @SuppressLint("CheckResult")
    override fun loadConversations() {
        super.loadConversations()
        val list = ArrayList<RoomSummary>()
        val favList = ArrayList<RoomSummary>()
        val lowList = ArrayList<RoomSummary>()
        getAllChannels()
            .asyncIO()
            .subscribe({
                // Items may arrive over several emissions, so they are only collected here, and a
                // null group adds nothing.
                it.inviteSummaries?.apply {
                    list.addAll(this)
                }

                it.favouriteSummaries?.apply {
                    favList.addAll(this)
                }

                it.commonSummaries?.apply {
                    lowList.addAll(this)
                }
            }, {
                // On error RxJava skips onComplete, so no new list is posted and the previous one
                // stays shown.
                Log.e(LOG_TAG, "loadConversations : ${it.localizedMessage}")
            }, {
                conversationsLiveData.postValue(RoomSummaries(list, favList, lowList).mapToSummaryModels())
            })
    }

}
