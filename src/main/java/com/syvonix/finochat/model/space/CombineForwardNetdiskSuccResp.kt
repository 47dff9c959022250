package com.syvonix.finochat.model.space

/**
 * The ids of the copies, in the order of the request.
 */
data class CombineForwardNetdiskSuccResp(val newNetdiskIDs: List<String>)
