/*
 * Describes one channel or room search hit. Gson maps its snake_case JSON keys onto camelCase
 * Kotlin properties, so renaming a property is harmless, but changing an annotation value stops
 * that key from being read.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Only name, topic, avatarUrl and aliases are declared nullable; all other properties, including
 * the flags and member count, are declared non-null.
 */
class SearchChannelInfo(
    @SerializedName(value = "canonical_alias") val canonicalAlias: String,
    @SerializedName(value = "world_readable") val worldReadable: Boolean,
    @SerializedName(value = "num_joined_members") val numJoinedMembers: Int,
    @SerializedName(value = "room_id") val room_id: String,
    @SerializedName(value = "name") val name: String?,
    @SerializedName(value = "topic") val topic: String?,
    @SerializedName(value = "avatar_url") val avatarUrl: String?,
    @SerializedName(value = "guest_can_join") val guestCanJoin: Boolean,
    @SerializedName(value = "aliases") val aliases: List<String>?,
    @SerializedName(value = "join_rule") val joinRule: String,
    @SerializedName(value = "isChannel") val isChannel: Boolean,
    @SerializedName(value = "federate") val federate: Boolean
)
