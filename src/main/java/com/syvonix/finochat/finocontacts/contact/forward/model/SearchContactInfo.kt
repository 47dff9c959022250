/*
 * Gson-mapped contact record; each property reads the JSON key of the same name, including the
 * list of tags.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class SearchContactInfo constructor(
        @SerializedName("fcid")
        val fcid: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("displayName")
        val displayName: String,
        @SerializedName("tags")
        val tags: ArrayList<String>)
