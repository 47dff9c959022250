/*
 * Search request body holding a numeric type, the keyword and room ids.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

class SearchRequest(
    @SerializedName("type") val type: Int,
    @SerializedName("keyword") val keyWord: String,
    @SerializedName("rooms") val rooms: List<String>
)
