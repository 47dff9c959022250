/*
 * Result of an SMS code request: a status string, an Int expireMS and a taskId string.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class SmsCodeResponse(@SerializedName("status")val status: String, @SerializedName("expireMS")val expireMS: Int, @SerializedName("taskId")val taskId: String)
