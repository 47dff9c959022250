package com.syvonix.finochat.model.space

/**
 * The rooms the forward reached and, at the same positions, the net-disk ids of their copies.
 */
data class ForwardMultiRsp(val successRoom: List<String>, val successRes: List<String>)
