/*
 * Shows the search header at the top of the contacts list and opens the chat search screen when it
 * is tapped. The tap handler does not depend on any item, so it is set once when the holder is
 * built, and `onBind` has nothing to update.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.sdk.FinoChatClient

class ContactsSearcherHolder private constructor(view: View) : BaseContactsHolder(view) {

    companion object {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup): BaseContactsHolder {
            val view = inflater
                .inflate(
                    R.layout
                        .finocontacts_fragment_item_search_header, parent, false
                )
            return ContactsSearcherHolder(view)
        }
    }

    init {
        view.setOnClickListener {
            // The view's context must be an `Activity`, otherwise this cast throws when the header
            // is tapped.
            FinoChatClient.getInstance().chatUIManager().startSearch((view.context as Activity))
        }
    }

    override fun onBind(activity: Activity, decorator: BaseDecorator) {
        // do nothing
    }
}
