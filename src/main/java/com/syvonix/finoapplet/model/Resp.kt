package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every mop-open-api answer.
 */
data class Resp<T>(@SerializedName("data") val data: T)
