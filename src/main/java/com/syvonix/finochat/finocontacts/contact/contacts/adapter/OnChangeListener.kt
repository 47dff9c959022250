/*
 * Callbacks that contact rows use to ask about and change which friends are selected.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter

interface OnChangeListener {
    /** 判断好友是否选中 */
    fun isSelected(fcid: String): Boolean
    /** 好友转发时的单击回调 */
    fun onSingleClick(fcid: String, name: String)
    /** 群聊选择人时添加好友回调 */
    fun onAdded(fcid: String, name: String)
    /** 群聊选择人时移除好友回调 */
    fun onRemoved(fcid: String)
}
