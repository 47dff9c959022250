package com.syvonix.finochat.model.room

/**
 * Asks the server for the preview of a link; type is "url".
 */
class UrlPreviewReq(val type: String, val url: String?)
