/*
 * Row holder for a plain divider with no data to bind; the layout alone draws it.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator

class ContactsDividerHolder private constructor(itemView: View)
    : BaseContactsHolder(itemView) {
    /**
     * Binding does nothing, so any decorator passed in, including unknown types that fall back to
     * this holder, is ignored.
     */
    override fun onBind(activity: Activity, decorator: BaseDecorator) {

    }

    companion object {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup): BaseContactsHolder {
            // The row is inflated without attaching it, as RecyclerView adds it to the parent
            // itself.
            return ContactsDividerHolder(inflater.inflate(R.layout.finocontacts_fragment_item_divider,
                    parent, false))
        }
    }

}
