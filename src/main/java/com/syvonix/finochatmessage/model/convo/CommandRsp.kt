/*
 * Groups an optional bot id with an optional command list; either may be null.
 */
package com.syvonix.finochatmessage.model.convo

data class CommandRsp(
    val botId: String?,
    val commands: List<Command>?
)
