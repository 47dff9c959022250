/*
 * Lists room summaries as AvatarViewHolder rows. setData swaps the whole list and redraws, and
 * each bind passes one summary along with the current session's store. The store is read once when
 * the adapter is built, so a session must exist then.
 */
package com.syvonix.finochat.netdisk.text

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

class ForwardAvatarAdapter(context: Context) :
    RecyclerView.Adapter<AvatarViewHolder>() {

    private var mSummaries = listOf<RoomSummary>()
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private val mStore: IMXStore =
        ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store

    override fun getItemCount(): Int = mSummaries.count()

    /**
     * A null list is treated as empty, so the adapter then shows no rows.
     */
    fun setData(list: List<RoomSummary>?) {
        mSummaries = list ?: emptyList()
        // Every row is redrawn, since no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        val summary = mSummaries[position]
        holder.onBind(summary, mStore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        return AvatarViewHolder(mInflater.inflate(R.layout.finocontacts_item_forward_room_info_preview, parent, false))
    }
}
