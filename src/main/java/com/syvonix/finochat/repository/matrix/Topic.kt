package com.syvonix.finochat.repository.matrix

import androidx.annotation.Keep

/**
 * The QQ fields a bridged room keeps in its topic JSON.
 */
@Keep
data class Topic(
        val qqid: String = "",
        val isDirect: Boolean = false
)
