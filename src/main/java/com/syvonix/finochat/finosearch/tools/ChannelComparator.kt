/*
 * Sorts channel search results newest-first by the origin timestamp of each room's latest received
 * event. It looks up both summaries in the current session's store on every comparison, so an
 * active session is required.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.ChannelSearchResult
import com.syvonix.finochat.services.ServiceFactory
import java.util.Comparator

/**
 * 对结果排序, 最新收到消息的排在前面
 * in: ChannelSearchResult
 * out: Int
 */
internal object ChannelComparator : Comparator<ChannelSearchResult> {
    override fun compare(channel: ChannelSearchResult, other: ChannelSearchResult): Int {

        val thisSum = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store
            .getSummary(channel.roomId)

        val thatSum = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store
            .getSummary(other.roomId)

        // A missing summary counts as oldest: two missing summaries are equal, and a single
        // missing one sorts after the other.
        if (thisSum == null && thatSum == null) return 0
        if (thisSum == null) return 1
        if (thatSum == null) return -1

        val thisEvent = thisSum.latestReceivedEvent
        val thatEvent = thatSum.latestReceivedEvent

        if (thisEvent == null && thatEvent == null) return 0
        if (thisEvent == null) return 1
        if (thatEvent == null) return -1

        // The sign is inverted for descending order; for example, 2000 minus 1500 gives 500, so
        // this channel returns -1 and goes first.
        var result = thisEvent.originServerTs - thatEvent.originServerTs
        if (result > 0) {
            return -1
        } else if (result < 0) {
            return 1
        } else {
            return 0
        }
    }
}
