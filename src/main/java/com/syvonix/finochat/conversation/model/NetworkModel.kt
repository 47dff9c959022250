/*
 * Wraps an info string as a model tagged MODEL_TYPE_NETWORK.
 */
package com.syvonix.finochat.conversation.model

data class NetworkModel(val info: String) : BaseModel(MODEL_TYPE_NETWORK)
