package com.syvonix.finochat.finocontacts.contact.forward.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of the contacts search call; data holds the matched contacts.
 */
class SearchDataResp(
    @SerializedName(value = "data") val data: SearchData?
) {
    class SearchData(
        @SerializedName(value = "contactInfo") val contactInfo: ArrayList<SearchContactInfo>
    )
}
