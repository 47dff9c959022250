/*
 * Gson model that pairs two BindUser records under the JSON keys old and new.
 */
package com.syvonix.finochat.mine.model

import com.google.gson.annotations.SerializedName

class BindConflict(
        @SerializedName("old")
        val old: BindUser,
        @SerializedName("new")
        val new: BindUser
)
