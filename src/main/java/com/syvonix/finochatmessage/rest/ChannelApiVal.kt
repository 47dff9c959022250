package com.syvonix.finochatmessage.rest

/**
 * The same service as getChannelApi(), for callers that read it as a property.
 */
val channelApi: ChannelApi
    get() = getChannelApi()
