/*
 * Turns a chat event into display data at construction time: copies sender, room and event ids,
 * formats the server timestamp, parses the content into a message and builds a coloured body. The
 * event is read only by the initializers and not kept, while the context is stored.
 */
package com.syvonix.finochat.finosearch.model

import android.content.Context
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.finosearch.R
import com.syvonix.utility.utils.attrColor

import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

class EventLite(event: Event, val context: Context) {

    val sender = event.sender

    val roomId = event.roomId

    val eventId = event.eventId

    val ts: String? = summaryTsToString(context, event.originServerTs)

    val message: Message = JsonUtils.toMessage(event.content)

    /**
     * Must stay below message, since Kotlin runs property initializers in declaration order and
     * this one reads message.
     */
    val highlight: SpannableStringBuilder = textHighlight(context, message.dsbody(), event.highlights)


    // Colours every case-insensitive occurrence of each trimmed highlight key in the text.
    private fun textHighlight(context: Context, s: String, highlight: ArrayList<String>): SpannableStringBuilder {
        val result = SpannableStringBuilder(s)
        highlight.forEach { h ->
            val key = h.trim()
            // Case-insensitive search, so key "abc" also marks "ABC".
            var index = s.indexOf(key, 0, true)
            if (index > -1) {
                while (index > -1) {
                    val end = index + key.length
                    // A new span object for each match, because setting one span object again only
                    // moves it. Offsets taken from s line up with result, which was built from the
                    // same text.
                    result.setSpan(ForegroundColorSpan(attrColor(context, R.attr.TP_color_normal)),
                            index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Searching again from index + 1 lets matches overlap: key "aa" in "aaa" gets
                    // spans 0 to 2 and 1 to 3.
                    index = s.indexOf(key, index + 1, true)
                }
            }
        }
        return result
    }

}
