package com.syvonix.finochat.share.qq

import com.tencent.tauth.a

import j.p.b.e.b

import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException

import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException
import org.json.JSONObject

/**
 * 第三方返回结果
 */
class BaseApiListener : a {

    override fun onComplete(response: JSONObject?) {
    }

    override fun onConnectTimeoutException(e: ConnectTimeoutException?) {
    }

    override fun onHttpStatusException(e: b.a?) {
    }

    override fun onIOException(e: IOException?) {
    }

    override fun onJSONException(e: JSONException?) {
    }

    override fun onMalformedURLException(e: MalformedURLException?) {
    }

    override fun onNetworkUnavailableException(e: b.b?) {
    }

    override fun onSocketTimeoutException(e: SocketTimeoutException?) {
    }

    override fun onUnknowException(e: Exception?) {
    }
}
