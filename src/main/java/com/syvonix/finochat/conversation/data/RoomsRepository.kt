/*
 * Builds channel lists and display models from the current session's room summaries.
 * getAllChannels emits the joined channels from the local store first, then the server's public
 * rooms that the user has not joined. mapToSummaryModels puts invites first (when the config flags
 * allow them), then favourites, then common rooms, and drops archived rooms. Most functions use
 * `!!` on the current session, so they throw when no session exists.
 */
package com.syvonix.finochat.conversation.data

import com.syvonix.finochat.conversation.model.SummaryModel
import com.syvonix.finochat.conversation.rest.ConversationApi
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.matrix.RoomSummaries
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.getRoomDisplayName
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.Observable
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.rest.model.publicroom.PublicRoomsParams

/**
 * concat subscribes to the remote source only after the local one completes, and the local lists
 * here leave invites out.
 */
fun getAllChannels(): Observable<RoomSummaries> {
    return Observable.concat(
        getLocalChannels(false),
        getRemoteChannels()
    )
}

/**
 * Only an explicit true keeps invites; false or null gives a null invite list.
 */
fun getLocalChannels(needInvitedSummaries: Boolean? = true): Observable<RoomSummaries> {
    // Loading is deferred until subscription, so a missing session reaches the subscriber as
    // onError rather than throwing here.
    return Observable.fromCallable {
        // A summary with no latestRoomState fails this filter and is dropped.
        val channelFilter: (RoomSummary) -> Boolean = { it.latestRoomState?.isChannel == true }
        val roomSummaries = getRoomSummaries()
        val inviteSummaries = mutableListOf<RoomSummary>()
        val favouriteSummaries = mutableListOf<RoomSummary>()
        val commonSummaries = mutableListOf<RoomSummary>()
        roomSummaries.inviteSummaries?.filterTo(inviteSummaries, channelFilter)
        roomSummaries.favouriteSummaries?.filterTo(favouriteSummaries, channelFilter)
        roomSummaries.commonSummaries?.filterTo(commonSummaries, channelFilter)
        RoomSummaries(
            if (needInvitedSummaries == true) inviteSummaries else null,
            favouriteSummaries,
            commonSummaries
        )
    }
}

fun getRemoteChannels(): Observable<RoomSummaries> {
    // These ids are read when this function is called, not when the stream is subscribed, so the
    // list can be stale by then.
    val localChannelIds = RoomSummaryUtils.loadRoomSummaries(
        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
    )?.getAllSummaries()?.map { it.roomId }
    val conversationApi = RetrofitUtil.retrofit().create(ConversationApi::class.java)
    return conversationApi
        .publicRooms(PublicRoomsParams().apply { limit = 0 })
        .filter { !it.chunk.isNullOrEmpty() }
        .map {
            if (localChannelIds.isNullOrEmpty()) {
                it.chunk
            } else {
                // For example, public rooms A, B, C with B held locally leave A and C.
                it.chunk.filter { !localChannelIds.contains(it.roomId) }
            }
        }
        .map {
            // Each public room is wrapped as a summary holding only that room as its latest state.
            it.map { room ->
                RoomSummary().apply {
                    latestRoomState = room
                }
            }
        }
        .map { RoomSummaries(commonSummaries = it) }
}

fun getRoomSummaries(): RoomSummaries {
    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
    return RoomSummaryUtils.loadRoomSummaries(session!!)
}

/**
 * Returns false when no summaries can be loaded.
 */
fun isLocalChannel(roomId: String): Boolean {
    return RoomSummaryUtils.loadRoomSummaries(
        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
    )
        ?.getAllSummaries()
        ?.asSequence()
        ?.map { it.roomId }
        ?.contains(roomId) == true
}

fun RoomSummaries.mapToSummaryModels(): List<SummaryModel> {
    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
    val store = session?.dataHandler?.store

    val summaryModels = mutableListOf<SummaryModel>()
    // Invite models are added only when both config flags are false.
    if (!ServiceFactory.getInstance().options.appConfig.contact.newChat &&
        !ServiceFactory.getInstance().options.appConfig.conversation.hideInviteRoom) {
        val inviteModels = inviteSummaries?.map {
            // 这些room都是没有加入的room所以呢，得不到相关信息
            SummaryModel(it, false, getRoomDisplayName(it, session))
        } ?: emptyList()
        summaryModels.addAll(inviteModels)
    }

    val favouriteModels = favouriteSummaries?.map {
        SummaryModel(it, true, getRoomDisplayName(it, session))
    } ?: emptyList()
    summaryModels.addAll(favouriteModels)

    val commonModels = commonSummaries?.map {
        SummaryModel(it, false, getRoomDisplayName(it, session))
    } ?: emptyList()
    // The sort is stable, and it moves rooms with an open dispatch service and an order id ahead
    // of the rest; for example, with [X, D], where only D is dispatch, the order becomes [D, X].
    // Other rooms keep their order. Outside isSwan every key is false, so the order does not
    // change.
    summaryModels.addAll(commonModels.sortedWith(Comparator { m1, m2 ->
        // 待分配的进行中会话加到最前面
        val isUnassignedDispatch = if (FinoChatSDKCoreClient.getInstance()
                .finoLicenseService().feature.isSwan) {
            val room = store?.getRoom(m2.summary.roomId)
            val custService = (room?.let { it.roomTopicProperty?.custService })
            (custService != null && custService.type == "dispatch"
                    && custService.isClosed == false
                    && !custService.orderId.isNullOrEmpty())
        } else {
            false
        }
        val isUnassignedDispatch2 = if (FinoChatSDKCoreClient.getInstance()
                .finoLicenseService().feature.isSwan) {
            val room = store?.getRoom(m1.summary.roomId)
            val custService = (room?.let { it.roomTopicProperty?.custService })
            (custService != null && custService.type == "dispatch"
                    && custService.isClosed == false
                    && !custService.orderId.isNullOrEmpty())
        } else {
            false
        }

        compareValues(isUnassignedDispatch, isUnassignedDispatch2)
    }))
    
    val resultModels = mutableListOf<SummaryModel>()
    summaryModels.forEach { model ->
        val room = store?.getRoom(model.summary.roomId)
        val roomState = room?.state
        // 过滤掉已归档的房间
        if (store == null || room == null || roomState == null || !roomState.archive) {
            resultModels.add(model)
        }
    }
    return resultModels
}
