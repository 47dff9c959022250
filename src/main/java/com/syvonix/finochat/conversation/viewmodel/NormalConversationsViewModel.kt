/*
 * Builds the conversation list for this screen and reports network connectivity to it.
 * loadConversations reads room summaries from the current session, merges them with the chat room
 * manager's custom summaries in an order the manager sets, and posts the list to
 * conversationsLiveData. Rows without a usable room name are then renamed from profile requests,
 * and the list is posted again after each reply. The network methods post connectivity to
 * networkConnectStatus, either once or through a listener that addNetworkStatusListener registers
 * and removeNetworkStatusListener unregisters.
 */
package com.syvonix.finochat.conversation.viewmodel

import android.annotation.SuppressLint
import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.conversation.data.mapToSummaryModels
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.CustomSummaryModel
import com.syvonix.finochat.conversation.model.SummaryModel
import com.syvonix.finochat.model.contact.profile.ProfileFederationReq
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.INetworkManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.consultTime

import io.reactivex.schedulers.Schedulers

import io.reactivex.Observable

import org.gallarel.androidsdk.util.Log

class NormalConversationsViewModel(application: Application) : BaseConversationsViewModel(application) {

    companion object {
        private const val LOG_TAG = "NormalConversationsVM"
    }

    /**
     * Filled both by one-off checks and by listener callbacks; postValue lets either run off the
     * main thread.
     */
    val networkConnectStatus = MutableLiveData<Boolean>()

    private var listener: INetworkManager.NetworkEventListener? = null

    @SuppressLint("CheckResult")
    override fun loadConversations() {
        Log.i("ttt", "loadConversations111111111111111111111111111")
        // When consultTime is set, a duration of 1500 ms returns early, while 2500 ms, or a
        // negative value from a consultTime in the future, logs and goes on to load.
        consultTime?.let {
            val duration = System.currentTimeMillis() - it.toLong()
            // Skip reloading within 2 seconds after the consult time
            if (duration in 0..2000) return
            Log.d(LOG_TAG, "duration $duration")
        }

        Observable.fromCallable {
            val session = ServiceFactory.getInstance().sessionManager.currentSession
                ?: throw  NullPointerException()
            RoomSummaryUtils.loadRoomSummaries(session)
        }.map { summaries ->
            val models = mutableListOf<BaseModel>()

            val normalChatRoomSummaries = summaries.mapToSummaryModels()

            val chatRoomManager = FinoChatClient.getInstance().chatRoomManager()
            val customSummaries =
                chatRoomManager.customSummaries.map {
                    CustomSummaryModel(it)
                }

            // The flag only decides whether custom rows come before or after the session rows;
            // each group keeps its own order.
            with(chatRoomManager) {
                if (isShowCustomConversationsAtTop) {
                    models.addAll(customSummaries)
                    models.addAll(normalChatRoomSummaries)
                } else {
                    models.addAll(normalChatRoomSummaries)
                    models.addAll(customSummaries)
                }
            }
            models
        }
            .asyncIO()
            .subscribe({
                // Only SummaryModel rows whose roomName is null, or appears case-sensitively
                // inside the matrixId, get a name lookup; custom rows are never touched.
                it.forEach { baseModel ->
                    if (baseModel is SummaryModel && (baseModel.summary.roomName == null || baseModel.summary.matrixId.contains(
                            baseModel.summary.roomName,
                            false))
                    ) {
                        val userSession =
                            ServiceFactory.getInstance().sessionManager.currentSession
                        val myUserSuffix =
                            userSession?.myUserId?.substringBefore(':')

                        val matrixId = baseModel.summary.matrixId
                        // Compares the text before the first colon of the user's id and the room's
                        // matrixId (the whole string if there is no colon). A null user id never
                        // matches and so takes the federation branch.
                        if (myUserSuffix == matrixId.substringBefore(':')) {
                            RetrofitUtil.apiService().getOrgProfile(matrixId)
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                                .subscribe({ response ->
                                    baseModel.name = response.name
                                    // Posts the same list object with this row renamed, so each
                                    // successful reply causes one more post; failures only log.
                                    conversationsLiveData.postValue(it)
                                }, { throwable ->
                                    Log.d(LOG_TAG, throwable.localizedMessage)
                                })
                        } else {
                            // Falls back to the matrixId when roomName is null.
                            val profileFederationReq =
                                ProfileFederationReq(baseModel.summary.roomName ?: matrixId)
                            RetrofitUtil.apiService()
                                .gerOrgProfileFederation(profileFederationReq)
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                                .subscribe({ profileFederationResp ->
                                    baseModel.name = profileFederationResp.name
                                    conversationsLiveData.postValue(it)
                                }, { error ->
                                    Log.d(LOG_TAG, error.localizedMessage)
                                })
                        }

                    }
                }
                // Runs before any profile reply arrives, so the list first shows without the
                // looked-up names.
                conversationsLiveData.postValue(it)
            }, { throwable ->
                Log.e(LOG_TAG, "loadConversations : ${throwable.localizedMessage}")
            })
    }

    fun checkNetworkStatus() {
        val status = ServiceFactory.getInstance().networkManager.isNetworkConnected
        networkConnectStatus.postValue(status)
    }

    fun addNetworkStatusListener() {
        listener = object : INetworkManager.NetworkEventListener {
            override fun onNetworkConnectionUpdate(isConnected: Boolean) {
                networkConnectStatus.postValue(isConnected)
            }

        }
        // The listener is kept in a field so the remove call can pass the same object.
        ServiceFactory.getInstance().networkManager.addNetworkEventListener(listener)
    }

    fun removeNetworkStatusListener() {
        // Passes whatever listener the latest addNetworkStatusListener call stored.
        ServiceFactory.getInstance().networkManager.removeNetworkEventListener(listener)
    }
}
