/*
 * Gson reply that wraps an Int array under the verify key.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

data class UserVerifyState(
    @SerializedName("verify") val verify: Array<Int>
)
