package com.syvonix.finochat.model.cgws

/**
 * A modal message a web page asks to show; action "close" closes the page when it is dismissed.
 */
class ShowModal(val content: String?, val action: String?)
