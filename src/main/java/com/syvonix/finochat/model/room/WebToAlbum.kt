package com.syvonix.finochat.model.room

/**
 * Images a web page asks to show in the photo browser, opened at index.
 */
class WebToAlbum(val urls: List<String>?, var index: Int?)
