/*
 * Request body naming the alia to delete.
 */
package com.syvonix.finochat.model

data class DeleteAliasReq(
    val alia: String
)
