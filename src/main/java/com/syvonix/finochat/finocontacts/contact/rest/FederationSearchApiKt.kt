/*
 * Creates a FederationSearchApi from the shared Retrofit instance on every call.
 */
package com.syvonix.finochat.finocontacts.contact.rest

import com.syvonix.finochat.rest.RetrofitUtil

fun getFederationSearchApi(): FederationSearchApi {
    return RetrofitUtil.retrofit().create(FederationSearchApi::class.java)
}
