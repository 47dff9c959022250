/*
 * Shows a location chat message with its name and address text and a static map image for its
 * coordinates, which Glide loads into mapView. Base bubble handling is replaced with an empty
 * override.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.finochat.modules.custom.BubbleRelativeLayout
import com.syvonix.finochat.repository.staticMap
import com.syvonix.finochatmessage.R
import com.bumptech.glide.Glide
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.Message

class LocationHolder(itemView: View) : CommonInfoViewHolder(itemView) {

    private val bubbleView: BubbleRelativeLayout
    private val name: TextView = itemView.findViewById(R.id.name)
    private val address: TextView = itemView.findViewById(R.id.address)
    private val mapView: ImageView = itemView.findViewById(R.id.map)

    init {
        // The as cast throws ClassCastException unless the content view in this holder's layout is
        // a BubbleRelativeLayout.
        this.bubbleView = this.msgContentView as BubbleRelativeLayout
    }

    override fun setMsgBubble(row: MessageRow, message: Message) {

    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val locationMessage = message as LocationMessage
        // With no info, the name, address and map are cleared.
        if (locationMessage.info == null) {
            name.text = ""
            address.text = ""
            // Loading a null model makes Glide cancel any earlier request for mapView, so a
            // recycled row does not show a previous map.
            Glide.with(mContext).load(null as String?).into(mapView)
            return
        }
        name.text = locationMessage.info.name
        address.text = locationMessage.info.address
        val latitude = locationMessage.info.latitude
        val longitude = locationMessage.info.longitude
        // dip converts dp to pixels for the screen density, so at density 2.0 the map is requested
        // at 460 by 180 px.
        val url = staticMap(lat = latitude, lon = longitude, width = mContext.dip(230), height = mContext.dip(90))
        Glide.with(mContext).load(url).into(mapView)
    }
}
