/*
 * Wraps an info string as a list model tagged MODEL_TYPE_BIND.
 */
package com.syvonix.finochat.conversation.model

data class BindModel(val info: String) : BaseModel(MODEL_TYPE_BIND)
