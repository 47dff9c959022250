/*
 * Rx filter that passes only the exact tag string m.favourite.
 */
package com.syvonix.finochatmessage.detail.view

import io.reactivex.functions.Predicate

object FavouriteTagPredicate : Predicate<String> {
    override fun test(it: String): Boolean {
        return "m.favourite" == it
    }
}
