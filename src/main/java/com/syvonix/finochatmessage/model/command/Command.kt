package com.syvonix.finochatmessage.model.command

/**
 * A room command ("/command <param> ..."): its description, its parameters in order, and how it
 * runs (operateType, an OperateType value).
 */
data class Command(
    val command: String,
    val describe: String?,
    val operateType: String?,
    val params: List<CommandParam>
)

/**
 * A named argument of a command.
 */
data class CommandParam(val name: String)
