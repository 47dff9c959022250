/*
 * Request body for SearchApi; Gson writes the keyWord property under the JSON key "keyword".
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import com.google.gson.annotations.SerializedName

class SearchRequest constructor(
        @SerializedName("type") val type: Int,
        @SerializedName("keyword") val keyWord: String,
        @SerializedName("rooms") val rooms: List<String>
)
