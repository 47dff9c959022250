package com.syvonix.finochatmessage.chat.ui.portraitview.bean

/**
 * Only this value is tested in PortraitView; any other type is treated as advisor.
 */
const val PORTRAIT_TYPE_CUSTOMER = 1
const val PORTRAIT_TYPE_ADVISOR = 2
