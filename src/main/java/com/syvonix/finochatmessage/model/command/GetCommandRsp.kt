package com.syvonix.finochatmessage.model.command

/**
 * The commands of a room (GET appCenter/command/rooms/{roomId}).
 */
data class GetCommandRsp(val commands: List<Command>)
