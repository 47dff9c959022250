package com.syvonix.finochat.model.qrcode

/**
 * A channel as shown before joining it.
 */
data class QRCodeChannelResp(
    val roomId: String,
    val name: String?,
    val topic: String?,
    val archived: Boolean?,
    val federate: Boolean?,
    val preset: String?
)
