/*
 * Gson body with the old and new passwords; @field: puts the key names on the private fields that
 * Gson reads.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class UpdatePassword(
    @field:SerializedName("oldPassword") private val oldPassword: String,
    @field:SerializedName("newPassword") private val newPassword: String
)
