package com.syvonix.finochatmessage.model.knowledge

/**
 * One knowledge-base entry: the question, its answer, who wrote it, an optional picture, the page
 * with the details and the last update ("yyyy-MM-dd HH:mm:ss").
 */
data class Source(
    val standardQuestion: String,
    val answer: String,
    val nickname: String?,
    val avatarUrl: String?,
    val detailUrl: String?,
    val updateTime: String?
)
