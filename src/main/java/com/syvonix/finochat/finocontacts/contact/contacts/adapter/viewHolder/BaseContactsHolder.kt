/*
 * Base type for the contact list row holders; ReContactsAdapter binds every row through its onBind
 * method.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator

abstract class BaseContactsHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    /**
     * The decorator is always the one whose class selected this holder's view type.
     */
    abstract fun onBind(activity: Activity, decorator: BaseDecorator)
}
