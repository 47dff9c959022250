/*
 * One page of store apps, plus a total count kept separate from the list's size.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

data class FinStoreAppResp(@SerializedName("list") val list: List<FinStoreApp>, @SerializedName("total") val total: Int)
