/*
 * Builds, only when subscribed, a sorted list of group rooms that the current user administers.
 * The Single reads room summaries from the current session's store and resolves each to a room. It
 * then filters the rooms and maps each survivor to a DataModel holding its id and display name,
 * ordered by HanZiComparator.
 */
package com.syvonix.finochat.netdisk.viewmodel

import androidx.lifecycle.ViewModel
import com.syvonix.finochat.components.utils.HanZiComparator
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.Single

class GroupListViewModel : ViewModel() {

    fun loadGroups(): Single<List<DataModel>> {
        return Single.fromCallable {
            // With no session, data handler or store, this is an empty list, so the Single emits
            // an empty result instead of failing.
            val roomSummaries = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.summaries ?: emptyList()
            // Rooms the data handler cannot resolve are dropped, and invited and direct rooms go
            // before the admin check. The last filter counts only members whose membership is
            // "join", so a room with three joined members passes and one with two does not.
            val myGroups =  roomSummaries.map {
                ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(it.roomId)
            }
                .filterNotNull()
                .filter { !it.isInvited && !RoomSummaryUtils.isDirectRoom(it, null) }
                .filter {
                    RoomUtils.isAdmin(
                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                        it
                    )
                }
                .filter { group ->
                    group.members.filter { member ->
                        member.membership == "join"
                    }.size > 2
                }
            myGroups.map {
                DataModel(
                    it.roomId,
                    RoomUtils.getRoomDisplayName(
                        ServiceFactory.getInstance().sessionManager.applicationContext,
                        ServiceFactory.getInstance().sessionManager.currentSession,
                        it
                    )
                )
            }.sortedWith(compareBy(HanZiComparator()) {
                it.displayName
            })
        }
    }

    data class DataModel(
        val roomId: String,
        val displayName: String
    )
}
