/*
 * Request body for a contact search, with keyword, result limit, contact type and a boolean flag.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Both token fields are nullable.
 */
class SearchQQRequest(
    @SerializedName(value = "access_token") val access_token: String?,
    @SerializedName(value = "bfcid_access_token") val bfcid_access_token: String?,
    @SerializedName(value = "keyword") val keyword: String,
    @SerializedName(value = "limit") val limit: Int,
    @SerializedName(value = "contact_type") val contact_type: String,
    @SerializedName(value = "w_qq") val w_qq: Boolean
)
