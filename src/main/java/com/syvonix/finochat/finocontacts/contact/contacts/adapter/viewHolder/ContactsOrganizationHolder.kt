/*
 * Renders an organization row in the contacts list and decides where a tap on it leads. `create`
 * inflates the item layout and wraps it in a holder. `onBind` loads the icon, sets the name and
 * divider, then picks the click action from the callback's select status. Status 0, or no callback
 * at all, opens a web page for `"href"` entries and the organization screen for the rest. Any
 * other status builds an `OrganizationFragment` and hands it to the callback to push. The click
 * listener is replaced on every bind, so a recycled row never keeps an earlier item's action.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.OrganizationDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationFragment
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.makeramen.roundedimageview.RoundedImageView

/**
 * `callback` may be null, and then `selectStatus` falls back to 0, so the row behaves as plain
 * browsing.
 */
class ContactsOrganizationHolder private constructor(
    view: View, private val callback: ContactsCallback?
) : BaseContactsHolder(view) {

    private val avatar = view.findViewById<RoundedImageView>(R.id.avatar)
    private val name = view.findViewById<TextView>(R.id.name)
    private val divider = view.findViewById<View>(R.id.divider)

    companion object {

        @JvmStatic
        fun create(
            inflater: LayoutInflater, parent: ViewGroup, callback: ContactsCallback?
        ): BaseContactsHolder {

            val view = inflater
                .inflate(
                    R.layout.finocontacts_fragment_item_organization, parent, false
                )

            return ContactsOrganizationHolder(view, callback)
        }
    }

    override fun onBind(activity: Activity, decorator: BaseDecorator) {
        // Throws `ClassCastException` if any other decorator type reaches this holder, so the
        // adapter must route only organization items here.
        decorator as OrganizationDecorator
        val organization = decorator.organization
        val status = callback?.selectStatus() ?: 0

        ImageLoaders.roomAvatarLoader()
            .loadByUrl(itemView.context, organization.icon, avatar)
        name.text = organization.name
        // `INVISIBLE` rather than `GONE` keeps the divider's space in the layout whether or not it
        // is drawn.
        divider.visibility = if (decorator.divider) View.VISIBLE else View.INVISIBLE

        if (status == 0) {
            // Entries marked `"href"` open their `url` in a web view instead of the organization
            // screen.
            if (organization.onclick == "href") {
                itemView.setOnClickListener {
                    WebViewActivity.start(itemView.context, organization.url)
                }
            } else {
                itemView.setOnClickListener {
                    // A null organization id is passed on as an empty string.
                    OrganizationActivity.start(
                        itemView.context,
                        organization.id ?: "",
                        organization.type,
                        organization.name
                    )
                }
            }
        } else {
            // A non-zero status can only come from a non-null callback, so in this branch the
            // callback is present at bind time.
            itemView.setOnClickListener {
                // In selection mode the organization opens inside the current flow as a fragment
                // pushed by the callback, not as a new activity, and it carries the
                // stranger-selectable flag with it.
                val fragment = OrganizationFragment.start(
                    organization.id ?: "",
                    organization.type,
                    organization.name,
                    callback?.isStrangerSelectable() ?: true
                )
                callback?.pushFragment(fragment)
            }
        }
    }
}
