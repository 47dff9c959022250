/*
 * RxJava filter passing only FileTagRefreshEvent objects from a stream of arbitrary events.
 */
package com.syvonix.finochat.netdisk

import com.syvonix.finochat.repository.eventbus.FileTagRefreshEvent
import io.reactivex.functions.Predicate

object FileTagRefreshPredicate : Predicate<Any> {
    override fun test(it: Any) = it is FileTagRefreshEvent
}
