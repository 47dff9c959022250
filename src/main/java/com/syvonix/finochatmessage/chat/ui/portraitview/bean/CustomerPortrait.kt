/*
 * Customer data for PortraitView, always tagged with the customer type. Its display fields are
 * nullable strings or lists, shown as given.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview.bean

import java.util.ArrayList

data class CustomerPortrait(
    override val userId: String,
    override val userName: String,
    val code: String?,
    val riskRating: String?,
    val tags: ArrayList<String>?,
    val rightOne: ArrayList<String>?,
    val totalAssets: String?,
    val profitAndLos: String?,
    val marketValue: String?,
    val monthlyCommissionRate: String?
) : Portrait(PORTRAIT_TYPE_CUSTOMER, userId, userName)
