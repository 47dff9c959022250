/*
 * Rx mapping that emits each key of a set one by one; an empty set completes without emitting.
 */
package com.syvonix.finochatmessage.detail.view

import io.reactivex.Observable
import io.reactivex.functions.Function

object FavouriteKeysToStrings : Function<Set<String>, Observable<String>> {
    override fun apply(it: Set<String>): Observable<String> {
        return Observable.fromIterable(it)
    }
}
