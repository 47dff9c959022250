/*
 * Serializable data class with one Gson-mapped field, fcid, compared by value.
 */
package com.syvonix.finochat.mine.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ResetQRCodeRequest(@SerializedName("fcid")
                              val fcid: String) : Serializable
