/*
 * Response from real-name verification that holds a tags string, which may be null.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

data class RealnameVerificationRsp(@SerializedName("tags") val tags: String?)
