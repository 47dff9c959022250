package com.syvonix.finochat.model.qrcode

/**
 * The user a personal QR-code link stands for.
 */
class QRCodeResp(val fcid: String)
