/*
 * Ends a statistics request's error stream by logging the throwable at info level, without
 * rethrowing it.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer

internal object StatisticErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        Log.i("WebAppsFragment", "webappStatistic error：$it")
    }
}
