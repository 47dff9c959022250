package com.syvonix.finochat.services

import android.content.Context

import com.alibaba.android.arouter.facade.template.IProvider
import com.syvonix.finochat.sdk.SimpleCallBack

interface IThirdPartyPusher : IProvider {

    /**
     * Registers pushKey with the homeserver, so that pushes for this device go out on pushChannel.
     */
    fun addPusher(context: Context, pushKey: String, pushChannel: String, back: SimpleCallBack<Void>?)

    fun removePusher(context: Context, pushKey: String, back: SimpleCallBack<Void>?)
}
