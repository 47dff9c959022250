package com.syvonix.finochat.conversation.model

/**
 * A row of the conversation list; type is one of the MODEL_TYPE_* values and picks the view type.
 */
abstract class BaseModel(val type: Int)
