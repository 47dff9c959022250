/*
 * Builds Retrofit proxies for the personal net-disk and shared-disk endpoints from the single
 * Retrofit instance that RetrofitUtil returns.
 */
package com.syvonix.finochat.netdisk.rest

import com.syvonix.finochat.rest.RetrofitUtil

fun getNetDiskApi(): NetDiskApi {
    return RetrofitUtil.retrofit().create(
        NetDiskApi::class.java
    )
}

fun getSharedDiskApi(): SharedDiskApi {
    return RetrofitUtil.retrofit().create(
        SharedDiskApi::class.java
    )
}
