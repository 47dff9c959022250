/*
 * Adapts a plain function into a swipe-to-refresh listener that calls it.
 */
package com.syvonix.finochat.netdisk

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class RefreshListenerWrapper(private val function: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        function()
    }
}
