/*
 * Each read of bindApi creates a BindApi proxy from RetrofitUtil's Retrofit.
 */
@file:JvmName("BindApiKt")

package com.syvonix.finochat.mine.rest

import com.syvonix.finochat.rest.RetrofitUtil

val bindApi: BindApi
    get() = RetrofitUtil.retrofit().create(BindApi::class.java)
