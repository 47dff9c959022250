package com.syvonix.finochat.model.jsbridge

/**
 * A prompt dialog a web page asks to show; confirmAction "CLOSE" closes the page on confirm.
 */
class PromptModel(
    val title: String?,
    val content: String,
    val showCancel: Boolean,
    val showConfirm: Boolean,
    val confirmAction: String?
)
