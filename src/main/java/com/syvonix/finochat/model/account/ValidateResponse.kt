/*
 * Gson reply whose single validated flag reports the outcome.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class ValidateResponse(
    @SerializedName("validated") val validated: Boolean
)
