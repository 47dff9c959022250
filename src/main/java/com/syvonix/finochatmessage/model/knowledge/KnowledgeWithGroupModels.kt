package com.syvonix.finochatmessage.model.knowledge

/**
 * A page of knowledge-base answers in one group (GET swan/knowledge/search/{group}/{key}).
 */
data class KnowledgeWithGroupModels(val result: Result)
