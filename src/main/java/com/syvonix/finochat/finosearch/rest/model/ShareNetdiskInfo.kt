/*
 * Describes one shared network-disk file found by search, with its type, content, owning group and
 * fields for the last update.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * size, createTime and updateTime are read as Long numbers; updateUserName is the only property
 * declared nullable, while updateUser, the id beside it, is declared non-null.
 */
class ShareNetdiskInfo(
    @SerializedName(value = "netdiskId") val netdiskId: String,
    @SerializedName(value = "fileName") val fileName: String,
    @SerializedName(value = "size") val size: Long,
    @SerializedName(value = "type") val type: String,
    @SerializedName(value = "content") val content: String,
    @SerializedName(value = "netdiskType") val netdiskType: String,
    @SerializedName(value = "group") val group: String,
    @SerializedName(value = "groupName") val groupName: String,
    @SerializedName(value = "createTime") val createTime: Long,
    @SerializedName(value = "updateTime") val updateTime: Long,
    @SerializedName(value = "updateUser") val updateUser: String,
    @SerializedName(value = "tid") val tid: String,
    @SerializedName(value = "updateUserName") val updateUserName: String?
)
