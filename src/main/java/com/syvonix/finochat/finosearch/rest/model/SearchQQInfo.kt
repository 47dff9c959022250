/*
 * Holds the contact data that each Record in a SearchQQDataResp results list wraps.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Only phone, email, practiceNum and hotline are nullable; tags is a non-null list here, unlike
 * the nullable tags of SearchContactInfo.
 */
class SearchQQInfo(
    @SerializedName(value = "remark_name") val remark_name: String,
    @SerializedName(value = "name") val name: String,
    @SerializedName(value = "phone") val phone: String?,
    @SerializedName(value = "email") val email: String?,
    @SerializedName(value = "tags") val tags: ArrayList<String>,
    @SerializedName(value = "practiceNum") val practiceNum: String?,
    @SerializedName(value = "hotline") val hotline: String?,
    @SerializedName(value = "fcid") val fcid: String
    // tags: string集合标签
    // remark_name: string备注名称
    // practiceNum: string资格证号
    // phone：string电话
    // email：string邮箱
    // hotline：string热线电话
)
