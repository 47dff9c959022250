/*
 * RxJava filter passing only SpaceFileSecurityWallRefreshEvent objects from a mixed event stream.
 */
package com.syvonix.finochat.netdisk

import com.syvonix.finochat.repository.eventbus.SpaceFileSecurityWallRefreshEvent
import io.reactivex.functions.Predicate

object SecurityWallRefreshPredicate : Predicate<Any> {
    override fun test(it: Any) = it is SpaceFileSecurityWallRefreshEvent
}
