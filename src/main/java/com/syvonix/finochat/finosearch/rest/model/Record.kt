/*
 * Wraps each contact search hit under the JSON key record, holding one SearchQQInfo.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

class Record(@SerializedName(value = "record") val record: SearchQQInfo)
