/*
 * Keeps a breadcrumb trail of organization names as a stack: addItem pushes a level and removeLast
 * pops the deepest one. Both calls rebind the whole list, because each holder's look and click
 * action depend on whether it is the last entry.
 */
package com.syvonix.finochat.finocontacts.contact.organization.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.contact.organization.holder.OrganizationNavigationHolder

class OrganizationNavigationAdapter(val activity: Activity) :
    RecyclerView.Adapter<OrganizationNavigationHolder>() {

    private val items = mutableListOf<String>()

    fun addItem(name: String) {
        items.add(name)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: OrganizationNavigationHolder, position: Int) {
        // itemCount is passed along so the holder can tell the last (current) crumb from the ones
        // before it.
        holder.onBind(activity, items[position], position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrganizationNavigationHolder {
        return OrganizationNavigationHolder.create(activity.layoutInflater, parent)
    }

    fun removeLast() {
        // On an empty trail this calls removeAt(-1), which throws IndexOutOfBoundsException, so
        // callers must pop only while at least one entry remains.
        items.removeAt(itemCount - 1)
        notifyDataSetChanged()
    }
}
