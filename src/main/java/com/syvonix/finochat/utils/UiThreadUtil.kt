package com.syvonix.finochat.utils

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the action on the main thread: at once when called there, else posted to it.
     */
    @JvmStatic
    fun runOnUiThread(action: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run()
        } else {
            handler.post(action)
        }
    }
}
