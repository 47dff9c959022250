package com.syvonix.finochat.model.jsbridge

/**
 * A file handed back to a web page: its bytes in Base64, where it came from, and its size in bytes.
 */
class GlobalFeedbackResp(val base64: String, val uri: String, val size: Int)
