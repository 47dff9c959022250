package com.syvonix.finochat.model.jsbridge

/**
 * The button the user pressed: "CANCEL" or "CONFIRM".
 */
class PromptModelResp(val action: String)
