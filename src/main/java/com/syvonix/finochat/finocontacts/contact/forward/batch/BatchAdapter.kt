/*
 * Holds the messages chosen for batch forwarding and shows each as a preview row. It tells every
 * holder whether its row is last, so only that row gets bottom spacing.
 */
package com.syvonix.finochat.finocontacts.contact.forward.batch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R

import org.gallarel.androidsdk.rest.model.message.Message

class BatchAdapter(context: Context) : RecyclerView.Adapter<BatchViewHolder>() {
    private val mList = mutableListOf<Message>()
    private val mInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Replaces all held messages with the entries of list, in the same order; an empty list leaves
     * no rows.
     */
    fun refresh(list: List<Message>) {
        mList.clear()
        mList.addAll(list)
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        // isLast is true only for the final position, for example position 2 of 3 messages.
        holder.onBind(mList[position], position == itemCount - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        val view = mInflater.inflate(R.layout.finocontacts_item_batch_forward_preview, parent, false)
        return BatchViewHolder(view)
    }
}
