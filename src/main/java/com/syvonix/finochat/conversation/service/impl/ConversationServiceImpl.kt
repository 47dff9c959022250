/*
 * Exposes the conversation screen through the ConversationService interface. Callers get a
 * fragment from conversationFragment(), then pass that same fragment back to the other methods to
 * drive it.
 */
package com.syvonix.finochat.conversation.service.impl

import android.content.Context

import androidx.fragment.app.Fragment

import com.syvonix.finochat.conversation.api.ConversationService
import com.syvonix.finochat.conversation.view.ConversationFragment

class ConversationServiceImpl : ConversationService {
    /**
     * Nothing needs setting up here, so the context is ignored.
     */
    override fun init(context: Context?) {

    }

    /**
     * Each call builds a new fragment instead of reusing a cached one.
     */
    override fun conversationFragment(): Fragment {
        return ConversationFragment.newInstance()
    }

    /**
     * Any fragment that is not a ConversationFragment is ignored without error.
     */
    override fun locateToNextConversationWithUnreadMessages(conversationFragment: Fragment) {
        if (conversationFragment is ConversationFragment) {
            conversationFragment.locateToNextChatWithUnreadMessages()
        }
    }

    /**
     * "Data changed" is handled by having the fragment reload its conversations in full.
     */
    override fun notifyConversationDataChanged(conversationFragment: Fragment) {
        if (conversationFragment is ConversationFragment) {
            conversationFragment.loadConversations()
        }
    }
}
