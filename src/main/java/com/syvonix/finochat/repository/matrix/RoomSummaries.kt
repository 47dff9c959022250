/*
 * Holds a user's room summaries split into invite, favourite and common groups, any of which may
 * be null, and builds new mutable lists by joining chosen groups in a fixed order. The
 * non-archived variant looks rooms up in the current session's store through ServiceFactory, so a
 * session must exist before it is called.
 */
package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.data.RoomSummary

data class RoomSummaries (
    val inviteSummaries: List<RoomSummary>? = null,
    val favouriteSummaries: List<RoomSummary>? = null,
    val commonSummaries: List<RoomSummary>? = null) {

    companion object {
        fun getEmptyInstance() = RoomSummaries()
    }

    fun getAllSummaries() =
        mutableListOf<RoomSummary>().apply{
            // Invites come first, then favourites, then common rooms; a null group adds nothing,
            // so all-null gives an empty list.
            this@RoomSummaries.inviteSummaries?.let { addAll(it) }
            this@RoomSummaries.favouriteSummaries?.let { addAll(it) }
            this@RoomSummaries.commonSummaries?.let { addAll(it) }
        }

    fun getFavouriteAndCommonSummaries() =
        mutableListOf<RoomSummary>().apply {
            this@RoomSummaries.favouriteSummaries?.let { addAll(it) }
            this@RoomSummaries.commonSummaries?.let { addAll(it) }
        }

    fun getFavouriteAndCommonSummariesNoneArchived() =
        mutableListOf<RoomSummary>().apply {
            // This throws if there is no current session. A missing store or room keeps the
            // summary, because archive then counts as false.
            val store = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler?.store
            this@RoomSummaries.favouriteSummaries?.filter { !(store?.getRoom(it.roomId)?.state?.archive ?: false) }?.let { addAll(it) }
            this@RoomSummaries.commonSummaries?.filter { !(store?.getRoom(it.roomId)?.state?.archive ?: false) }?.let { addAll(it) }
        }

    fun getFavouriteSummariesSize() =
        favouriteSummaries?.size ?: 0

    fun getInviteSummariesSize() =
        inviteSummaries?.size ?: 0

    /**
     * A null group and an empty group count the same here.
     */
    fun isEmpty() =
        inviteSummaries.isNullOrEmpty() && favouriteSummaries.isNullOrEmpty() && commonSummaries.isNullOrEmpty()
}
