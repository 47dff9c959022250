package com.syvonix.finchat

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.syvonix.finochat.services.IPushManager
import com.syvonix.finochat.utils.JpushUtil

/**
 * Push through JPush: after the session starts, the user's alias goes to JPush and the device's active
 * state is reported; at logout the alias is taken off JPush.
 */
class PushManagerImpl : IPushManager {

    override fun initPushService(context: Context) {
        JpushUtil.postAliasToHomeServerAndJpush(context)
        JpushUtil.setPostActiveReport(context)
    }

    override fun unregisterPushService(context: Context) {
        JPushInterface.deleteAlias(context, 0)
    }

    override fun init(context: Context?) {
    }
}
