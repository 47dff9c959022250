package com.syvonix.finoapplet.view

import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer
import retrofit2.Response

/**
 * Logs the answer to the web-app open report of WebAppsItemClick.
 */
internal object WebAppsStatisticSuccess : Consumer<Response<Void>> {
    override fun accept(response: Response<Void>) {
        Log.d("WebAppsItemClick", "webappStatistic : ${response.code()}")
    }
}
