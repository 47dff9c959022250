package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of the search call; data holds one list per searched kind. The lists are declared
 * non-null, yet Gson leaves a list null when its key is missing, so callers guard them.
 */
class SearchDataResp(
    @SerializedName(value = "data") val data: SearchData?
) {
    class SearchData(
        @SerializedName(value = "contactInfo") val contactInfo: ArrayList<SearchContactInfo>,
        @SerializedName(value = "messageInfo") val messageInfo: ArrayList<SearchMessageInfo>,
        @SerializedName(value = "knowledgeInfo") val knowledgeInfo: ArrayList<SearchKnowledge>,
        @SerializedName(value = "channelInfo") val channelInfo: ArrayList<SearchChannelInfo>,
        @SerializedName(value = "shareNetdiskInfo") val shareNetdiskInfo: ArrayList<ShareNetdiskInfo>,
        @SerializedName(value = "tagInfo") val tagInfo: ArrayList<SearchContactInfo>
    )
}
