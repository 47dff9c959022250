package com.syvonix.finochat.finosearch.rest

/**
 * The same service as getSearchApi(), for callers that read it as a property.
 */
val searchApi: SearchApi
    get() = getSearchApi()
