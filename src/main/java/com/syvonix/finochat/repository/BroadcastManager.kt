/*
 * Sends an implicit broadcast with one string extra; the two constants pair an action with its
 * extra name.
 */
package com.syvonix.finochat.repository

import android.content.Context
import android.content.Intent

const val BROADCAST_ACTION_OPEN_PORTFOLIO_DETAIL = "com.syvonix.finochat.event.openportfoliodetail"
const val EXTRA_OPEN_PORTFOLIO_DETAIL = "openPortfolioDetail"

fun sendBroadcast(context: Context, action: String, extraName: String, extra: String) {
    val intent = Intent()
    intent.action = action
    intent.putExtra(extraName, extra)
    context.sendBroadcast(intent)
}
