/*
 * Orders integers from largest to smallest, so sorting 1, 3, 2 yields 3, 2, 1.
 */
package com.syvonix.finochatmessage.chat.ui

import java.util.Comparator

internal object FetchIdentityDescendingComparator : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int =
            if (o1 < o2) 1
            else if (o1 == o2) 0
            else -1
}
