package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Logs a failed request of the applet runtime with its URL.
 */
object ErrorLogger {

    @JvmStatic
    fun log(url: String, throwable: Throwable) {
        FinAppTrace.e("ErrorLogger", "$url : ${throwable.localizedMessage}")
    }
}
