/*
 * Carries one message from sender to receiver; imageType defaults to 0 and only filePath may be
 * null.
 */
package com.syvonix.finochat.model.account

data class Payload(val sender: String,
                   val loginQQ: String,
                   val receiver: String,
                   val type: Int,
                   val imageType: Int = 0,
                   val filePath: String?,
                   val content: String)
