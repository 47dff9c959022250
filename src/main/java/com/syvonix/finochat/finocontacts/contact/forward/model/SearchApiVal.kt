package com.syvonix.finochat.finocontacts.contact.forward.model

import com.syvonix.finochat.rest.RetrofitUtil

/**
 * The contacts search service, for callers that read it as a property.
 */
val searchApi: SearchApi
    get() = RetrofitUtil.retrofit().create(SearchApi::class.java)
