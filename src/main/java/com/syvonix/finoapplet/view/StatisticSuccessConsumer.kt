/*
 * Logs the whole Retrofit response of a statistics request at info level; the response body is
 * Void, so nothing else is read.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer
import retrofit2.Response

internal object StatisticSuccessConsumer : Consumer<Response<Void>> {
    override fun accept(it: Response<Void>?) {
        Log.i("WebAppsFragment", "webappStatistic：$it")
    }
}
