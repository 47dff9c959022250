package com.syvonix.finochat.conversation.api

import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The conversation list tab ("/finoconversation/conversationService"); the fragment it makes is
 * the one passed back to the other two methods.
 */
interface ConversationService : IProvider {

    fun conversationFragment(): Fragment

    fun locateToNextConversationWithUnreadMessages(conversationFragment: Fragment)

    fun notifyConversationDataChanged(conversationFragment: Fragment)
}
