package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * 接口结果先包了一轮record
 */
class SearchQQDataResp(
    @SerializedName(value = "results")
    val results: ArrayList<Record>
)
