package com.syvonix.finochat.services

import androidx.appcompat.app.e_2

import com.alibaba.android.arouter.facade.template.c

interface IJsBridge : c {

    /**
     * Called with the web activity that hosts the page, plus a callback.
     */
    fun inject(webActivity: e_2, callback: com.github.lzyzsd.jsbridge.BridgeWebView)

}
