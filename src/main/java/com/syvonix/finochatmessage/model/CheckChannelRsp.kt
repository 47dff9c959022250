/*
 * Response carrying an integer status and a message string.
 */
package com.syvonix.finochatmessage.model

data class CheckChannelRsp(
    val status: Int,
    val message: String
)
