/*
 * Creates a Retrofit proxy for whatever interface type the caller names.
 */
package com.syvonix.finochat.rest

inline fun <reified T> api(): T {
    return RetrofitUtil.retrofit().create(T::class.java)
}
