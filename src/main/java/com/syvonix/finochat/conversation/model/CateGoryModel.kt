/*
 * Wraps a category name as a model tagged MODEL_TYPE_CATEGORY.
 */
package com.syvonix.finochat.conversation.model

data class CateGoryModel(val name: String) : BaseModel(MODEL_TYPE_CATEGORY)
