/*
 * Conversation search row wrapping a RoomSummary; the caller chooses its type, while catalog,
 * contact and more rows fix theirs.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import org.gallarel.androidsdk.data.RoomSummary

class ConversationSearchResult constructor(
        @SearchResultType type: String,
        override val matchedString: String = "",
        val summary: RoomSummary,
        var multiSelection: Boolean = false
) : BaseSearchResult(type, matchedString)
