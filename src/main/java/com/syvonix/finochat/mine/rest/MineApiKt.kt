/*
 * Each read of mineApi creates a MineApi proxy from RetrofitUtil's Retrofit.
 */
@file:JvmName("MineApiKt")

package com.syvonix.finochat.mine.rest

import com.syvonix.finochat.rest.RetrofitUtil

val mineApi: MineApi
    get() = RetrofitUtil.retrofit().create(MineApi::class.java)
