/*
 * Forwards WeChat SDK responses to the WechatShareApi service found through ARouter; if no service
 * is found, the response is dropped.
 */
package com.syvonix.finchat

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.sdk.IThirdPartySdkManager
import com.syvonix.finochat.share.api.WechatShareApi
import com.tencent.mm.opensdk.modelbase.BaseResp

class ThirdPartySdkManagerImpl : IThirdPartySdkManager {
    override fun onWXResp(resp: BaseResp?) {
        ARouter.getInstance().navigation(WechatShareApi::class.java)?.onWeChatResp(resp)
    }

    override fun init(context: Context?) {

    }

}
