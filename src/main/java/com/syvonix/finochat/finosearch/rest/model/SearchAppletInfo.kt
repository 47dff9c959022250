/*
 * Holds one applet search result read from JSON, where each property takes the value of the
 * same-named key through its SerializedName annotation.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

class SearchAppletInfo(
    @SerializedName(value = "appId") val appId: String,
    @SerializedName(value = "appAvatar") val appAvatar: String,
    @SerializedName(value = "appTitle") val appTitle: String,
    @SerializedName(value = "appDescription") val appDescription: String,
    @SerializedName(value = "appTag") val appTag: String
)
