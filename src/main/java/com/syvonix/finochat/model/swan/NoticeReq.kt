package com.syvonix.finochat.model.swan

/**
 * The order-status and general notice switches of a user.
 */
class NoticeReq(val orderStatusEnable: Boolean, val enable: Boolean)
