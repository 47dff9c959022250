/*
 * ARouter provider with two calls, one starting and one unregistering the push service.
 */
package com.syvonix.finochat.services

import android.content.Context

import com.alibaba.android.arouter.facade.template.IProvider

interface IPushManager : IProvider {

    fun initPushService(context: Context)

    fun unregisterPushService(context: Context)
}
