/*
 * Carries only a mobile string, keyed by its field name when serialized.
 */
package com.syvonix.finochat.model.account

data class VerifyCodeReq(val mobile: String)
