/*
 * Exception holding a raw JSON element plus its text message.
 */
package com.syvonix.finochat.repository.matrix

import com.google.gson.JsonElement

class MatrixException(
    val jsonElement: JsonElement,
    val msg: String
): Exception(msg)
