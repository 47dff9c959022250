/*
 * Callback that shows or hides the layout's spinner from a Boolean argument.
 */
package com.syvonix.finochat.netdisk

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class SetRefreshingAction(private val layout: SwipeRefreshLayout) : (Boolean) -> Unit {
    override fun invoke(isRefreshing: Boolean) {
        layout.isRefreshing = isRefreshing
    }
}
