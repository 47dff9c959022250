/*
 * Holds one knowledge search result with title, description, group, a date kept as a string, a URL
 * and an optional image.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

class SearchKnowledge(
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("") val image: String?,
    @SerializedName("group") val group: String,
    @SerializedName("date") val date: String,
    @SerializedName("url") val url: String
)
