/*
 * Builds a fresh AppletApi proxy on every read, because nothing is cached here.
 */
@file:JvmName("AppletApiKt")

package com.syvonix.finoapplet.rest

import com.syvonix.finochat.rest.RetrofitUtil

val appletApi: AppletApi get() = RetrofitUtil.retrofit().create(AppletApi::class.java)
