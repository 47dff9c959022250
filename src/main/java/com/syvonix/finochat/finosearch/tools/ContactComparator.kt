/*
 * Sorts contact search results by loading each user from the local friend table, then the latest
 * received event of that friend's room from the current session's store. Non-friends sort after
 * friends. Among friends, rooms with no latest event sort last and the rest go newest first.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.ContactSearchResult
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.services.ServiceFactory

// Friends come before non-friends; among friends, the room with the most recent event comes first.
object ContactComparator : java.util.Comparator<ContactSearchResult> {
    override fun compare(o1: ContactSearchResult, o2: ContactSearchResult): Int {
        val friend1 = DbService.daoSession.friendDao.load(o1.userId)
        val friend2 = DbService.daoSession.friendDao.load(o2.userId)
        if (friend1 == null && friend2 == null) {
            return 0
        }
        if (friend1 == null) {
            return 1
        }
        if (friend2 == null) {
            return -1
        }

        // Reached only when both users are friends. The non-null assertion throws if no session is
        // active, and a null roomId is looked up as an empty string.
        val room1 =
            ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getSummary(
                friend1.roomId ?: ""
            )
        val room2 =
            ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getSummary(
                friend2.roomId ?: ""
            )
        val event1 = room1?.latestReceivedEvent
        val event2 = room2?.latestReceivedEvent
        if (event1 == null && event2 == null) {
            return 0
        }
        if (event1 == null) {
            return 1
        }
        if (event2 == null) {
            return -1
        }
        val time1 = event1.originServerTs
        val time2 = event2.originServerTs

        // Newest first: time1 2000 against time2 1000 gives -1, and equal stamps give 0.
        return if (time1 - time2 >= 0) {
            if (time1 - time2 > 0) -1 else 0
        } else {
            1
        }
    }

}
