/*
 * Binds one department row and, when it is tapped, builds an OrganizationFragment for that
 * organization. The stranger and self selection flags are passed down unchanged, and the fragment
 * goes to the ContactsCallback to be pushed.
 */
package com.syvonix.finochat.finocontacts.contact.organization.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationFragment
import com.syvonix.finochat.model.db.Organization

/**
 * strangerSelectable and meSelectable are not used for display. They are only forwarded to the
 * child fragment, so the same rules apply one level deeper.
 */
class DepartmentViewHolder(itemView: View, private val callback: ContactsCallback?,
                           private val strangerSelectable: Boolean,
                           private val meSelectable: Boolean) : RecyclerView.ViewHolder(itemView) {

    private val name = itemView.findViewById<TextView>(R.id.name)
    private val divider = itemView.findViewById<View>(R.id.divider)
    private val blank = itemView.findViewById<View>(R.id.blank)

    fun onBind(items: List<Organization>, position: Int) {
        val organization = items[position]
        name.text = organization.name

        // Both branches set both views because holders are recycled. The first row shows the blank
        // spacer and hides the divider; every later row does the reverse.
        if (position == 0) {
            blank.visibility = View.VISIBLE
            divider.visibility = View.GONE
        } else {
            blank.visibility = View.GONE
            divider.visibility = View.VISIBLE
        }

        // The listener is replaced on every bind, so it always captures the organization now shown
        // in this row.
        itemView.setOnClickListener {
            val fragment = OrganizationFragment.start(organization.id, organization.type, organization.name ,strangerSelectable, meSelectable)
            // With a null callback the fragment is still built, but nothing is pushed and the tap
            // has no visible effect.
            callback?.pushFragment(fragment)
        }
    }

    companion object {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup, callback: ContactsCallback?,
                   strangerSelectable: Boolean, meSelectable: Boolean): DepartmentViewHolder {
            // The view is inflated with attachToRoot false because RecyclerView attaches item
            // views itself.
            return DepartmentViewHolder(
                inflater.inflate(R.layout.finocontacts_item_branch, parent, false),
                callback,
                strangerSelectable, meSelectable
            )
        }
    }
}
