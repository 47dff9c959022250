/*
 * Holds custom room properties. @Keep stops code shrinking from removing or renaming the class and
 * its members.
 */
package com.syvonix.finochat.repository.matrix

import androidx.annotation.Keep

@Keep
data class CustRoomProperty(
        val type: String,
        val orderId: String?,
        val retailId: String?,
        val staffId: String?,
        val isClosed: Boolean? = null
) {
    companion object {
        const val TYPE_DISPATCH = "dispatch"
        const val TYPE_CUSTOM = "custom"
    }
}
