/*
 * Declares a routing-provider service exposing one call that fetches private files.
 */
package com.syvonix.finochat.netdisk.api

import com.alibaba.android.arouter.facade.template.IProvider

import io.reactivex.Single

interface NetDiskApi : IProvider {
    fun getPrivateFiles(): Single<*>
}
