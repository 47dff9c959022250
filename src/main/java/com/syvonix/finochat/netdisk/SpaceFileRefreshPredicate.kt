/*
 * RxJava filter passing only SpaceFileRefreshEvent objects from a mixed event stream.
 */
package com.syvonix.finochat.netdisk

import com.syvonix.finochat.repository.eventbus.SpaceFileRefreshEvent
import io.reactivex.functions.Predicate

object SpaceFileRefreshPredicate : Predicate<Any> {
    override fun test(it: Any) = it is SpaceFileRefreshEvent
}
