/*
 * Row holder for function entries, each with an icon resource, a name, a divider flag and a click
 * listener, all supplied by a FuncDecorator. Binding copies these values onto the row, so the
 * decorator alone decides the row's look and what a tap does.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.FuncDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.makeramen.roundedimageview.RoundedImageView

class ContactsFunctionHolder private constructor(itemView: View, callback: ContactsCallback?)
    : BaseContactsHolder(itemView) {

    private val avatar: RoundedImageView = itemView.findViewById(R.id.avatar)
    private val name: TextView = itemView.findViewById(R.id.name)
    private val divider: View = itemView.findViewById(R.id.divider)

    override fun onBind(activity: Activity, decorator: BaseDecorator) {
        // The adapter only sends FuncDecorator items here, through view type 2; any other type
        // would make this cast throw.
        decorator as FuncDecorator
        avatar.setImageResource(decorator.resId)
        name.text = decorator.name
        // INVISIBLE keeps the divider's space, so rows keep the same height whether or not the
        // line is drawn.
        divider.visibility = if (decorator.divider) View.VISIBLE else View.INVISIBLE
        // The decorator's listener replaces any listener left from an earlier bind of this
        // recycled row.
        itemView.setOnClickListener(decorator.listener)
    }

    companion object {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup, callback: ContactsCallback?): BaseContactsHolder {
            return ContactsFunctionHolder(inflater.inflate(R.layout.finocontacts_fragment_item_funciton,
                    parent, false), callback)
        }
    }

}
