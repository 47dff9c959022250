/*
 * Carries one contact search hit: an id and names, plus optional tags, practice number, phone,
 * email and hotline.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * matchTag is a separate nullable list from tags, so code reading either must handle null.
 */
class SearchContactInfo(
    @SerializedName(value = "fcid") val fcid: String,
    @SerializedName(value = "name") val name: String,
    @SerializedName(value = "displayName") val displayName: String,
    @SerializedName(value = "tags") val tags: ArrayList<String>?,
    @SerializedName(value = "practiceNum") val practiceNum: String?,
    @SerializedName(value = "phone") val phone: String?,
    @SerializedName(value = "email") val email: String?,
    @SerializedName(value = "hotline") val hotline: String?,
    @SerializedName(value = "matchTag") val matchTag: ArrayList<String>?
)
