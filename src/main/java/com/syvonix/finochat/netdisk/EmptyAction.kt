/*
 * No-op callback for places that require a () -> Unit value.
 */
package com.syvonix.finochat.netdisk

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
