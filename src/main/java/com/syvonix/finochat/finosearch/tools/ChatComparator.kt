/*
 * Orders room summaries newest-first by the origin timestamp of their latest received event. Null
 * summaries, and summaries without an event, are placed last.
 */
package com.syvonix.finochat.finosearch.tools

import java.util.Comparator
import org.gallarel.androidsdk.data.RoomSummary

/**
 * 对结果排序, 最新收到消息的排在前面
 */
internal object ChatComparator : Comparator<RoomSummary> {
    override fun compare(summary: RoomSummary?, other: RoomSummary?): Int {
        if (summary == null && other == null) return 0
        if (summary == null) return 1
        if (other == null) return -1

        val thisEvent = summary.latestReceivedEvent
        val thatEvent = other.latestReceivedEvent

        if (thisEvent == null && thatEvent == null) return 0
        if (thisEvent == null) return 1
        if (thatEvent == null) return -1

        // A positive difference means this summary is newer, so it returns -1; for example, 3000
        // minus 1000 puts summary first.
        val result = thisEvent.originServerTs - thatEvent.originServerTs
        if (result > 0) {
            return -1
        } else if (result < 0) {
            return 1
        } else {
            return 0
        }
    }
}
