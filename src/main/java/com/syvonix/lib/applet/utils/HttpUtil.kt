package com.syvonix.lib.applet.utils

import okhttp3.Callback
import okhttp3.Request

/**
 * Sends an applet's request with the runtime's HTTP client (HttpUtils).
 */
object HttpUtil {

    @JvmStatic
    fun enqueue(request: Request, callback: Callback) = HttpUtils.enqueue(request, callback)
}
