/*
 * Renders one search filter item and routes its clicks. The members, media and date types open
 * their own screens, and any other type is handed to the registered listener.
 */
package com.syvonix.finochatmessage.search.adapter.holder

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.ImageAndVideoActivity
import com.syvonix.finochatmessage.detail.view.RoomMembersActivity
import com.syvonix.finochatmessage.search.annotation.FilterType
import com.syvonix.finochatmessage.search.model.SearchFilter
import com.syvonix.finochatmessage.search.view.SearchDateActivity
import com.jakewharton.rxbinding2.view.RxView
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class SearchFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvName: TextView = itemView.findViewById(R.id.tv_name)
    /**
     * Null until setEventListener is called.
     */
    private var listener: EventListener? = null

    fun onBind(filter: SearchFilter, roomId: String?) {
        tvName.text = filter.name
        // throttleFirst keeps the first click in each one-second window and drops the rest, so a
        // double tap opens only one screen.
        RxView.clicks(itemView).throttleFirst(1, TimeUnit.SECONDS).subscribe {
            when {
                filter.type == "members" -> {
                    // The members screen needs a room id; without one, a short toast is shown
                    // instead.
                    if (roomId != null) {
                        RoomMembersActivity.start(itemView.context, roomId, 6)
                    } else {
                        Toast.makeText(itemView.context, "房间ID不能为空", Toast.LENGTH_SHORT).show()
                    }
                }
                filter.type == "media" -> {
                    ImageAndVideoActivity.start(itemView.context, roomId)
                }
                filter.type == "date" -> {
                    // The room id is passed under the key roomId.
                    itemView.context.startActivity<SearchDateActivity>("roomId" to roomId!!)
                }
                else -> {
                    // When no listener is set, clicks on other types do nothing.
                    listener?.onClicked(filter.type)
                }
            }
        }
    }

    fun setEventListener(listener: EventListener) {
        this.listener = listener
    }

    interface EventListener {
        fun onClicked(@FilterType type: String)
    }
}
