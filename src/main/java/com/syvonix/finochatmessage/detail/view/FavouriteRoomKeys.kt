/*
 * Maps room account data to its set of tag keys.
 */
package com.syvonix.finochatmessage.detail.view

import java.util.HashSet

import io.reactivex.functions.Function

import org.gallarel.androidsdk.data.RoomAccountData

object FavouriteRoomKeys : Function<RoomAccountData, Set<String>> {
    override fun apply(it: RoomAccountData): Set<String> {
        // A null key set becomes an empty set, so later Rx steps never receive null.
        return it.keys ?: HashSet()
    }
}
