package com.syvonix.finochat.model.qrcode

/**
 * The JSON held by the app's own QR codes: type "roomAdding" or "userAdding", with the matching
 * payload (RoomAddingPayload or UserAddingPayload) as a JSON string.
 */
class QrCodeModel(val version: Int, val type: String?, val payload: String?)
