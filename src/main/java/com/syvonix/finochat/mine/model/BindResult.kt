package com.syvonix.finochat.mine.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of binding or unbinding an account; id is the bound keycloak id.
 */
data class BindResult(
        @SerializedName("id")
        val id: String?
)
