package com.syvonix.finochatmessage.model.knowledge

/**
 * A knowledge-base answer as the searcher shows, sends and forwards it.
 */
data class Answer(
    val title: String,
    val author: String?,
    val description: String,
    val thumbnail: String?,
    val url: String?
)
