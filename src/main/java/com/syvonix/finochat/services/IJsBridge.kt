/*
 * Declares an ARouter-provided service whose inject call receives a web activity and its
 * BridgeWebView.
 */
package com.syvonix.finochat.services

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.facade.template.IProvider

interface IJsBridge : IProvider {

    fun inject(webActivity: AppCompatActivity, callback: com.github.lzyzsd.jsbridge.BridgeWebView)

}
