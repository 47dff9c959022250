package com.syvonix.finochat.model.tags

import com.google.gson.annotations.SerializedName

/**
 * All tags of a user: the system tags and the user's own (custom) ones.
 */
class AllTags(
        @SerializedName("sys") val sys: ArrayList<TagResult>?,
        @SerializedName("cust") val cust: ArrayList<TagResult>?
)
