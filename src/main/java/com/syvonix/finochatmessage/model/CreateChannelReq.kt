/*
 * Request body for creating a channel, with snake_case property names as written. Visibility
 * defaults to "public", while the alias and topic are optional and default to null.
 */
package com.syvonix.finochatmessage.model

import com.syvonix.finochatmessage.create.bean.CreationContent

data class CreateChannelReq(
    val visibility: String = "public",
    val preset: String,
    val name: String,
    val room_alias_name: String? = null,
    val creation_content: CreationContent,
    val topic: String? = null,
) {
    companion object{
        const val PUBLIC = "public_chat"
        const val PRIVATE = "private_chat"
    }
}
