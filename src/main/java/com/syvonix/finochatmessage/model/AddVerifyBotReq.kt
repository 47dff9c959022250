/*
 * Immutable request body holding only the id of the target room.
 */
package com.syvonix.finochatmessage.model

data class AddVerifyBotReq(val roomId: String)
