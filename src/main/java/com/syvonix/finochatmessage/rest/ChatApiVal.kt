package com.syvonix.finochatmessage.rest

/**
 * The same service as getChatApi(), for callers that read it as a property.
 */
val chatApi: ChatApi
    get() = getChatApi()
