/*
 * Wraps the command API as RxJava Singles: one call fetches the slash commands available in a
 * room, optionally narrowed to a conversation, and the other dispatches a chosen command with its
 * parameters.
 */
package com.syvonix.finochatmessage.chat.convoui

import com.syvonix.finochatmessage.model.command.Command
import com.syvonix.finochatmessage.model.command.DispatchCommandReq
import com.syvonix.finochatmessage.model.command.DispatchCommandRsp
import com.syvonix.finochatmessage.rest.getCommandApi

import io.reactivex.Single

class CommandManager internal constructor() {

    fun fetchCommand(roomId: String, convId: String?): Single<List<Command>> {
        return getCommandApi()
            .getCommand(roomId, convId)
            .map { it.commands }
    }

    fun dispatchCommand(
        command: Command,
        roomId: String,
        params: Map<String, String?>): Single<DispatchCommandRsp> {
        // Only the command's name string goes into the request, together with the caller's
        // parameter map.
        return getCommandApi().dispatchCommand(roomId, DispatchCommandReq(command.command, params))
    }
}
