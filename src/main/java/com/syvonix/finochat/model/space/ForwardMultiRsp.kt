package com.syvonix.finochat.model.space

/**
 * The rooms the forward reached and, at the same positions, the net-disk ids of their copies;
 * failedUsers and failedRooms name the targets it did not reach.
 */
data class ForwardMultiRsp(
    val successRoom: List<String>,
    val successRes: List<String>,
    val failedUsers: List<String>? = null,
    val failedRooms: List<String>? = null
)
