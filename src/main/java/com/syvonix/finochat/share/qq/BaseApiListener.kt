/*
 * Implements the Tencent open SDK's IRequestListener with an empty handler for the completed JSON
 * response and for each failure kind. The failure kinds are connect and socket timeouts, HTTP
 * status, IO, JSON, malformed URL, unavailable network and unknown exceptions. An instance used as
 * a request listener therefore discards both the result and any error.
 */
package com.syvonix.finochat.share.qq

import com.tencent.tauth.IRequestListener

import com.tencent.open.utils.HttpUtils

import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException

import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException
import org.json.JSONObject

/**
 * 第三方返回结果
 */
class BaseApiListener : IRequestListener {

    override fun onComplete(response: JSONObject?) {
    }

    override fun onConnectTimeoutException(e: ConnectTimeoutException?) {
    }

    override fun onHttpStatusException(e: HttpUtils.HttpStatusException?) {
    }

    override fun onIOException(e: IOException?) {
    }

    override fun onJSONException(e: JSONException?) {
    }

    override fun onMalformedURLException(e: MalformedURLException?) {
    }

    override fun onNetworkUnavailableException(e: HttpUtils.NetworkUnavailableException?) {
    }

    override fun onSocketTimeoutException(e: SocketTimeoutException?) {
    }

    override fun onUnknowException(e: Exception?) {
    }
}
