/*
 * Gson model holding a type string and a token string under keys of the same names.
 */
package com.syvonix.finochat.mine.model

import com.google.gson.annotations.SerializedName

class BindParam(
        @SerializedName("type")
        val type: String,
        @SerializedName("token")
        val token: String
)
