package com.syvonix.finochat.model.space

/**
 * Copies the files of a combined forward for the forwarding user.
 */
data class CombineForwardNetdiskReq(val user: String, val netdiskIDs: List<String>)
