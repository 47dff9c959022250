/*
 * Data holder for an optional bot id, which @Keep preserves during code shrinking.
 */
package com.syvonix.finochat.repository.matrix

import androidx.annotation.Keep

@Keep
data class NavigationsMenu(
        val botId: String?
)
