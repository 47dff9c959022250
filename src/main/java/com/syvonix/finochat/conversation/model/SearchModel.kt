/*
 * A model with no data, tagged MODEL_TYPE_SEARCH.
 */
package com.syvonix.finochat.conversation.model

class SearchModel : BaseModel(MODEL_TYPE_SEARCH)
