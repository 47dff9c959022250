/*
 * Sorts room summaries so the most recent room comes first. A summary with no latest received
 * event sorts after every summary that has one. Otherwise the comparator uses the room's latest
 * text timestamp from the message cache, or the event's origin server timestamp when the cache has
 * none.
 */
package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.db.MXLatestChatMessageCache

class RoomSummaryComparator : Comparator<RoomSummary> {

    private val messageCache: MXLatestChatMessageCache
        = ServiceFactory.getInstance().sessionManager.getDefaultLatestChatMessageCache()

    override fun compare(lSummary: RoomSummary, rSummary: RoomSummary): Int {

        val lLatestEvent = lSummary.latestReceivedEvent
        val rLatestEvent = rSummary.latestReceivedEvent

        if (null == lLatestEvent && null == rLatestEvent) {
            return 0
        }

        // Only the left event is missing here, so returning 1 places it after the right one.
        if (null == lLatestEvent) {
            return 1
        }

        if (null == rLatestEvent) {
            return -1
        }

        // The cached time wins when present. For example, a left time of 200 and a right time of
        // 100 give a diff of 100 and a result of -1, so the left room sorts first.
        val lTs = messageCache.getLatestTextTs(
            ServiceFactory.getInstance().sessionManager.applicationContext,
            lSummary.roomId
        ) ?: lLatestEvent.originServerTs
        val rTs = messageCache.getLatestTextTs(
            ServiceFactory.getInstance().sessionManager.applicationContext,
            rSummary.roomId
        ) ?: rLatestEvent.originServerTs
        val diff = lTs - rTs
        if (diff < 0) {
            // right room is more recent
            return 1
        } else if (diff > 0) {
            // left room is more recent
            return -1
        } else {
            return 0
        }

    }
}
