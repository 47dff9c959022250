package com.syvonix.finochat.netdisk.rest

/**
 * The same services as getNetDiskApi() and getSharedDiskApi(), for callers that read them as properties.
 */
val netDiskApi: NetDiskApi
    get() = getNetDiskApi()

val sharedDiskApi: SharedDiskApi
    get() = getSharedDiskApi()
