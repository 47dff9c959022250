/*
 * Gson model of one user made of four strings, fcid, account, name and phone, each mapped to the
 * JSON key of the same name.
 */
package com.syvonix.finochat.mine.model

import com.google.gson.annotations.SerializedName

class BindUser(
        @SerializedName("fcid")
        val fcid: String,
        @SerializedName("account")
        val account: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("phone")
        val phone: String
)
