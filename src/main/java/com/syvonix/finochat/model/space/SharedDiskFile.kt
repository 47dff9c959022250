package com.syvonix.finochat.model.space

import com.google.gson.JsonParser
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

/**
 * A file of a shared (organization) disk. content is the JSON of its message; netdiskType "1" is
 * internal, "2" external; updateTime is in ms.
 */
data class SharedDiskFile(
    val netdiskId: String,
    val fileName: String,
    val type: String,
    val content: String,
    val size: Long,
    val netdiskType: String?,
    val groupName: String?,
    val updateUserName: String?,
    val updateTime: Long
) {
    val message: Message?
        get() = try {
            JsonUtils.toMessage(JsonParser().parse(content))
        } catch (e: Exception) {
            null
        }

    /**
     * The file as a net-disk item, for the viewers that take one.
     */
    fun toSpaceFile(): SpaceFile = SpaceFile(
        0L, null, netdiskId, updateUserName, type, content, null, null, false, false,
        updateTime, null, null
    )
}
