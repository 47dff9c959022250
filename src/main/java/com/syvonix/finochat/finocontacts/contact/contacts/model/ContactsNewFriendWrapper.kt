/*
 * Contact-group entry that marks itself with the new-friend group type. When clicked, it routes to
 * the invited-conversations screen using the Context given at construction. badgeCount can change,
 * while summary is fixed.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.model

import android.content.Context
import android.view.View

import com.syvonix.finochat.model.contact.ContactGroupWrapper
import com.syvonix.finochat.modules.common.FragmentContainerActivity

import org.gallarel.androidsdk.data.RoomSummary

class ContactsNewFriendWrapper(context: Context, var badgeCount: Int = 0, val summary: RoomSummary) : ContactGroupWrapper() {

    init {
        groupType = "GROUP_NEW_FRIEND_TRUE"
        listener = View.OnClickListener {
            FragmentContainerActivity.startRoute(
                    context,
                    "/finoconversation/invitedConversationsFragment",
                    "新的会话"
            )
        }
    }

}
