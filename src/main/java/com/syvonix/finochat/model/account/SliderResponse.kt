/*
 * Slider puzzle response: an id plus bg and puzzle strings, read from keys with the same names.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class SliderResponse(@SerializedName("id")val id: String, @SerializedName("bg")val bg: String, @SerializedName("puzzle")val puzzle: String)
