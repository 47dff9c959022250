package com.syvonix.finoapplet.view

import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer

/**
 * Logs a failed web-app open report of WebAppsItemClick; the open itself goes on.
 */
internal object WebAppsStatisticError : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("WebAppsItemClick", "webappStatistic : ${t.localizedMessage}")
    }
}
