package com.syvonix.finochat.finocontacts.contact.contacts.model

import androidx.fragment.app.Fragment

import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter

/**
 * Both list getters are nullable, so callers must handle a null list as well as an empty one.
 */
interface ContactsCallback {

    // 添加 被选中的 用户 id
    fun onClicked(id: String, name: String)

    // 移除 被选中的 用户 id
    fun onRemoved(id: String)

    // 获取 候选人列表， 选择组件中需要被选中的 用户 id
    fun candidatesList(): List<String>?

    // 获取 已经加入群聊的 用户 id
    fun membersJoined(): List<String>?

    // 获取 选择组件中的选择逻辑
    @ContactsAdapter.SELECTABLE
    fun selectStatus(): Int

    // 是否允许 选择 自己
    fun isMeSelectable(): Boolean

    // 是否允许 选择 群外人员
    fun isStrangerSelectable(): Boolean

    fun pushFragment(fragment: Fragment)
}
