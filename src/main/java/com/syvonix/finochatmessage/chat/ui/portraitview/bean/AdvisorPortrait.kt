/*
 * Advisor data for PortraitView, always tagged with the advisor type constant.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview.bean

data class AdvisorPortrait(
    override val userId: String,
    override val userName: String,
    val businessDepartment: String?,
    val practiceNumber: String?,
    val customerCode: String?
) : Portrait(PORTRAIT_TYPE_ADVISOR, userId, userName)
