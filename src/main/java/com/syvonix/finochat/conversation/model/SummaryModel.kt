/*
 * Pairs a room summary with a mutable favourite flag and name.
 */
package com.syvonix.finochat.conversation.model

import org.gallarel.androidsdk.data.RoomSummary

/**
 * All three properties count in data-class equality, so changing isFavourite or name changes
 * equals and hashCode.
 */
data class SummaryModel(
    val summary: RoomSummary,
    var isFavourite: Boolean = false,
    var name: String
) : BaseModel(MODEL_TYPE_SUMMARY)
