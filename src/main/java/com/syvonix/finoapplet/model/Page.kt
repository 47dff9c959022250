package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

/**
 * One page of a mop-open-api list.
 */
data class Page<T>(@SerializedName("list") val list: List<T>)
