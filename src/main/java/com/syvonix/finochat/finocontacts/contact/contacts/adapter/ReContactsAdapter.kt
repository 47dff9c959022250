/*
 * RecyclerView adapter for the contacts page, rendering a mixed list of decorator objects such as
 * search bar, dividers, function entries, organizations, external users and users. getItemViewType
 * maps each decorator class to a number from 0 to 5, and onCreateViewHolder maps the same numbers
 * back to holder factories, so the two tables must stay in step. If the host activity implements
 * ContactsCallback, it is handed to the clickable holders. When that callback says strangers
 * cannot be selected, the local friend ids are loaded once at construction and shared with every
 * user row.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter

import android.app.Activity
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.BaseContactsHolder
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsDividerHolder
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsExternalUserHolder
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsFunctionHolder
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsOrganizationHolder
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsSearcherHolder
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsUserHolder
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.DividerDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.ExternalUserDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.FuncDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.OrganizationDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.SearchDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.UserDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.repository.DbService

class ReContactsAdapter(private val activity: Activity) : RecyclerView.Adapter<BaseContactsHolder>() {
    /* 数据列表 */
    private val items = mutableListOf<BaseDecorator>()
    /* 视图工厂 */
    private val inflater = activity.layoutInflater
    /**
     * Distinct friend ids from the local database; this stays empty unless the activity is a
     * ContactsCallback whose isStrangerSelectable() returns false.
     */
    private val mAllFriends = ArrayList<String>()
    /**
     * Stays null when the activity does not implement ContactsCallback, and holders then receive
     * null.
     */
    private var mCallback: ContactsCallback? = null

    init {
        if(activity is ContactsCallback) {
            mCallback = activity
            if(!activity.isStrangerSelectable()) {
                mAllFriends.addAll(DbService.getLocalContacts().map {it.toFcid}.distinct() )
            }
        }
    }

    /**
     * With append set to false the items are added without a notice, so the caller must trigger a
     * refresh later, for example by calling addAll again with true.
     */
    fun addAll(list: List<BaseDecorator>, append: Boolean = true) {
        items.addAll(list)
        if (append) {
            notifyDataSetChanged()
        }
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The first matching branch wins, so if one decorator class extends another, the subclass
        // check must come before its parent. Unknown decorators fall back to type 1 and are drawn
        // as dividers.
        return when (items[position]) {
            is SearchDecorator -> 0
            is DividerDecorator -> 1
            is FuncDecorator -> 2
            is OrganizationDecorator -> 3
            is ExternalUserDecorator -> 4
            is UserDecorator -> 5
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: BaseContactsHolder, position: Int) {
        // Each holder casts the decorator to the type it expects, which only works because the
        // view type was chosen from that same decorator.
        holder.onBind(activity, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseContactsHolder {
        return when (viewType) {
            0 -> ContactsSearcherHolder.create(inflater, parent)
            1 -> ContactsDividerHolder.create(inflater, parent)
            // Only the function, organization, external user and user holders receive the
            // callback; search and divider rows take none.
            2 -> ContactsFunctionHolder.create(inflater, parent, mCallback)
            3 -> ContactsOrganizationHolder.create(inflater, parent, mCallback)
            4 -> ContactsExternalUserHolder.create(inflater, parent, mCallback)
            // User rows also get the friend id list, which is empty when strangers are selectable.
            5 -> ContactsUserHolder.create(inflater, parent, mCallback, mAllFriends)
            else -> ContactsDividerHolder.create(inflater, parent)
        }
    }
}
