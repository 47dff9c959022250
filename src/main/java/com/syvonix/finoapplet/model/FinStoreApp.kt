/*
 * Gson-mapped record of one store app, with each property bound to its JSON key by SerializedName,
 * so Kotlin property names can change without breaking parsing. Nested objects such as Status,
 * CustomData and Statistics decode into their own types. Only appId and appType are declared
 * non-null. Gson fills fields reflectively and does not enforce Kotlin nullability, so JSON
 * lacking those keys still leaves them null.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

/**
 * The generated equals and hashCode compare appType by array reference, not by its contents.
 */
data class FinStoreApp(
    @SerializedName("appId") val appId: String,
    @SerializedName("name") val name: String?,
    @SerializedName("sequence") val sequence: Int?,
    @SerializedName("appClass") val appClass: String?,
    @SerializedName("appType") val appType: Array<String>,
    @SerializedName("status") val status: Status?,
    @SerializedName("publishedStatus") val publishedStatus: PublishedStatus?,
    @SerializedName("unpublishedStatus") val unpublishedStatus: UnpublishedStatus?,
    @SerializedName("actionStatus") val actionStatus: ActionStatus?,
    @SerializedName("developerId") val developerId: String?,
    @SerializedName("created") val created: Long?,
    @SerializedName("customData") val customData: CustomData?,
    @SerializedName("version") val version: String?,
    @SerializedName("sensitiveInfo") val sensitiveInfo: List<String>?,
    @SerializedName("corporationId") val corporationId: String?,
    @SerializedName("coreDescription") val coreDescription: String?,
    @SerializedName("used") val used: Boolean?,
    @SerializedName("logo") val logo: String?,
    @SerializedName("platform") val platform: List<String>?,
    @SerializedName("marketId") val marketId: String?,
    @SerializedName("fcId") val fcId: String?,
    @SerializedName("installed") val installed: Boolean?,
    @SerializedName("installedDate") val installedDate: Long?,
    @SerializedName("statistics") val statistics: Statistics?,
)
