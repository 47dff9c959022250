/*
 * Row holder for the external contacts entry, showing a fixed icon, the decorator's name and an
 * optional divider. Tapping the row opens the external contacts list. In selection mode it is
 * pushed as a fragment through the callback, and otherwise it opens as a separate activity.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.ExternalUserDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationFragment
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.makeramen.roundedimageview.RoundedImageView

class ContactsExternalUserHolder private constructor(itemView: View,
                                                     private val callback: ContactsCallback?)
    : BaseContactsHolder(itemView) {

    private val avatar: RoundedImageView = itemView.findViewById(R.id.avatar)
    private val name: TextView = itemView.findViewById(R.id.name)
    private val divider: View = itemView.findViewById(R.id.divider)

    override fun onBind(activity: Activity, decorator: BaseDecorator) {
        // The cast throws if another decorator type arrives; the adapter only sends
        // ExternalUserDecorator here, through view type 4.
        decorator as ExternalUserDecorator
        // GONE removes the divider's space entirely, unlike the function row, which keeps it.
        divider.visibility = if (decorator.divider) View.VISIBLE else View.GONE
        name.text = decorator.name

        // The icon is a fixed drawable rather than a per-item image, loaded through Glide with the
        // shared room avatar options.
        Glide.with(itemView.context)
                .load(R.drawable.sdk_contacts_ic_external)
                .apply(ImageOptions.roomAvatarOptions)
                .into(avatar)


        // The listener is set again on every bind, so a recycled row always acts on its current
        // decorator.
        itemView.setOnClickListener {
            // A null callback counts as status 0. For example, with no callback or a select status
            // of 0 the tap opens OrganizationActivity, and any other status pushes the fragment.
            if ((callback?.selectStatus() ?: 0) != 0) {
                val fragment = OrganizationFragment.startExternalContacts(callback?.isStrangerSelectable() ?: true,
                        false, decorator.name)
                callback?.pushFragment(fragment)
            } else {
                // The request string and the decorator's name are passed to the activity, which
                // starts from the row's context.
                OrganizationActivity.start("com.syvonix.ExternalContacts.REQ", decorator.name, itemView.context)
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup, callback: ContactsCallback?): BaseContactsHolder {
            return ContactsExternalUserHolder(inflater.inflate(R.layout.finocontacts_fragment_item_organization,
                    parent, false), callback)
        }
    }

}
