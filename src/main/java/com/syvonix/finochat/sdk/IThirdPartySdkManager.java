package com.syvonix.finochat.sdk;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IThirdPartySdkManager extends IProvider {

    /**
     * The host's WeChat callback activity passes WeChat's response on here.
     */
    void onWXResp(BaseResp resp);
}
