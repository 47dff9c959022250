package com.syvonix.finochatmessage.chat.convoui

import com.syvonix.finochatmessage.model.command.Command
import com.syvonix.finochatmessage.model.command.DispatchCommandReq
import com.syvonix.finochatmessage.model.command.DispatchCommandRsp
import com.syvonix.finochatmessage.rest.commandApi

import k.b.b0

class CommandManager internal constructor() {

    fun fetchCommand(roomId: String, convId: String?): b0<List<Command>> {
        return commandApi
            .getCommand(roomId, convId)
            .c { it.commands }
    }

    fun dispatchCommand(
        command: Command,
        roomId: String,
        params: Map<String, String?>): b0<DispatchCommandRsp> {
        return commandApi.dispatchCommand(roomId, DispatchCommandReq(command.command, params))
    }
}
