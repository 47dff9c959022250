package com.syvonix.finochat.finocontactsapi

/**
 * Told whether a forward started through the selector service was sent.
 */
interface ForwardCallback {
    fun onSuccess()

    fun onError(errCode: Int, msg: String)
}
