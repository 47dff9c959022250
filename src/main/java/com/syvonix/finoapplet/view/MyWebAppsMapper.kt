/*
 * Does the same mapping as AllWebAppsMapper: an RxJava function that returns the response's app
 * list as is.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.model.FinStoreAppResp
import io.reactivex.functions.Function

object MyWebAppsMapper : Function<FinStoreAppResp, List<FinStoreApp>> {
    override fun apply(resp: FinStoreAppResp): List<FinStoreApp> {
        return resp.list
    }
}
