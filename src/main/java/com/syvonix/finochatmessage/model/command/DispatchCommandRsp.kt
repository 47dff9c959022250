package com.syvonix.finochatmessage.model.command

/**
 * returnType is a ReturnType value; contents are the entries offered for Input.
 */
data class DispatchCommandRsp(
    val returnType: String?,
    val contents: List<DispatchCommandContent>
)
