/*
 * Wraps an SDK custom summary as a model tagged MODEL_TYPE_CUSTOM_SUMMARY.
 */
package com.syvonix.finochat.conversation.model

import com.syvonix.finochat.sdk.IChatRoomManager

data class CustomSummaryModel(val customSummary: IChatRoomManager.CustomSummary)
    : BaseModel(MODEL_TYPE_CUSTOM_SUMMARY)
