/*
 * A chat hit that wraps a room summary, always typed as chat.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_CHAT
import org.gallarel.androidsdk.data.RoomSummary

class ConversationSearchResult(val matchedString: String?,
                               val summary: RoomSummary) : BaseSearchResult(FILTER_TYPE_CHAT)
