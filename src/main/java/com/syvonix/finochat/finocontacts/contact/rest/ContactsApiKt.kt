/*
 * Creates a ContactsApi from the shared Retrofit instance on every call.
 */
package com.syvonix.finochat.finocontacts.contact.rest

import com.syvonix.finochat.rest.RetrofitUtil

fun getContactsApi(): ContactsApi {
    return RetrofitUtil.retrofit().create(ContactsApi::class.java)
}
