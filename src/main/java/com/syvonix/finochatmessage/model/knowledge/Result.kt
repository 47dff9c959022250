package com.syvonix.finochatmessage.model.knowledge

/**
 * total counts every match; source holds this page of them.
 */
data class Result(
    val total: Int,
    val source: List<Source>?
)
