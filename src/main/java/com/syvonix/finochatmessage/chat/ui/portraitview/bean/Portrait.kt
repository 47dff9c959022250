/*
 * Base for portrait data, where type names the concrete subclass.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview.bean

abstract class Portrait(val type: Int, open val userId: String, open val userName: String)

const val PORTRAIT_TYPE_CUSTOMER = 1
const val PORTRAIT_TYPE_ADVISOR = 2
