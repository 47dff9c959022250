/*
 * Binds one row of a room picker list. Each row shows the room's avatar, name, member count,
 * room-type tag and external tags, then caps the name width so the tags still fit on screen. A
 * host registers an EventCallback through setEventCallback. In single mode a click forwards the
 * room id. In multi-choice mode a click toggles the checkbox and the wrapper's isSelected flag,
 * and a new selection goes through only if the callback accepts it. Nothing is updated unless the
 * store holds the room, so a recycled row otherwise keeps its old content.
 */
package com.syvonix.finochatmessage.select.adapter.holder

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.repository.matrix.getRoomDisplayName
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.select.bean.RoomSummaryWrapper
import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.store.IMXStore

class ChatSelectorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * onItemSelected returns whether the selection is accepted, so the host can refuse it. The
     * other two methods are only notified.
     */
    interface EventCallback {
        fun onItemClicked(roomId: String)
        fun onItemSelected(roomId: String): Boolean
        fun onItemUnselected(roomId: String)
    }

    /**
     * Stays null until setEventCallback is called. Without it, a click on an unchecked box never
     * selects, while a checked box still unchecks.
     */
    private var callback: EventCallback? = null

    private val avatar = itemView.findViewById<RoundedImageView>(R.id.avatar)
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
    private val number = itemView.findViewById<TextView>(R.id.number)
    private val divider: View = itemView.findViewById(R.id.divider)
    private val tagContainer: LinearLayout = itemView.findViewById(R.id.container)
    private val roomType: TextView = itemView.findViewById(R.id.tvRoomType)

    private val externalName: TextView = itemView.findViewById(R.id.external)
    private val externalMark: TextView = itemView.findViewById(R.id.externalDef)

    /**
     * Screen width and the fixed 76dp margin are read once per holder and reused on every bind to
     * size the name.
     */
    private val screenWidth = itemView.context.resources.displayMetrics.widthPixels
    private val fixWidth = itemView.context.dip(76)

    /**
     * Both tags are hidden first, so a recycled row never keeps tags from its previous room.
     * Direct rooms pass the other user's id from room state to the externalMark helper. Other
     * rooms show only the mark, and only when federated and not a channel.
     */
    private fun externalTag(direct: Boolean, room: Room) {
        externalName.visibility = View.GONE
        externalMark.visibility = View.GONE
        if (direct) {
            val externalContact = RoomUtils.getDirectChatUserId(
                room.state,
                ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
            )
            externalMark(externalName, externalMark, externalContact)
        } else {
            val isSwanEdition = FinoChatSDKCoreClient
                .getInstance().finoLicenseService().feature.isSwan
            if (isSwanEdition) {

            } else if (room.state.federate && !room.state.isChannel) {
                externalName.visibility = View.GONE
                externalMark.visibility = View.VISIBLE
            } else {
                externalName.visibility = View.GONE
                externalMark.visibility = View.GONE
            }
        }
    }

    fun onBind(session: MXSession, store: IMXStore, wrapper: RoomSummaryWrapper, multiChoice: Boolean, position: Int) {
        store.getRoom(wrapper.summary.roomId)?.let { room ->
            ImageLoaders.roomAvatarLoader().load(itemView.context, session, room, wrapper.summary, avatar)
            name.text = RoomUtils.getRoomDisplayName(itemView.context, session, room)
            // The count appears only above two joined members. For example, 5 members gives "5"
            // followed by the fc_people text, while 2 or fewer gives an empty label.
            if (room.joinedMembers.size > 2) {
                number.text = "${room.joinedMembers.size}${itemView.context.getString(R.string.fc_people)}"
            } else {
                number.text = ""
            }
            checkBox.visibility = if (multiChoice) View.VISIBLE else View.GONE
            checkBox.isChecked = wrapper.isSelected
            // The divider is hidden on the first row so no line sits above the list.
            divider.visibility = if (position != 0) View.VISIBLE else View.GONE

            // Channel types take the tag from resources. Other rooms show a label run through
            // SecurityWallReplace only when they are secret and not federated.
            when (room.channelType) {
                ChannelType.PUBLIC -> {
                    roomType.visibility = View.GONE
                    roomType.text = ""
                }
                ChannelType.PRIVATE -> {
                    roomType.visibility = View.VISIBLE
                    roomType.text = itemView.context.getString(R.string.fc_room_type_channel_private)
                }
                ChannelType.SHARE -> {
                    roomType.visibility = View.VISIBLE
                    roomType.text = itemView.context.getString(R.string.fc_room_type_channel_share)
                }
                else -> {
                    if (room.state.is_secret && !room.state.federate) {
                        roomType.visibility = View.VISIBLE
                        roomType.text = SecurityWallReplace.replace("保密")
                    } else {
                        roomType.visibility = View.GONE
                        roomType.text = ""
                    }
                }
            }

            // The external tags are updated only when create content exists; otherwise they are
            // hidden.
            if (wrapper.summary?.latestRoomState?.mRoomCreateContent != null) {
                externalTag(wrapper.summary!!.latestRoomState!!.mRoomCreateContent.isDirect, room)
            } else {
                externalName.visibility = View.GONE
                externalMark.visibility = View.GONE
            }

            // 处理文字折叠：按标签宽度限制名称最大宽度
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            // The tags are measured with UNSPECIFIED to get their natural width during binding,
            // before any layout pass has sized them.
            tagContainer.measure(widthSpec, widthSpec)
            val tagWidth = tagContainer.measuredWidth
            // For example, a 1080px screen minus 200px of tags minus dip(76), which is 228px at
            // density 3, gives 652px. A visible checkbox takes off dip(36) more, which is 108px,
            // leaving 544px.
            val availableNameWidth = screenWidth - tagWidth - fixWidth
            name.maxWidth = availableNameWidth - if (checkBox.visibility == View.VISIBLE) itemView.context.dip(36) else 0
            name.text = wrapper.summary.getRoomDisplayName(ServiceFactory.getInstance().sessionManager.currentSession!!)

            // The listener is replaced on each bind, so it always acts on the current wrapper.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (checkBox.visibility == View.VISIBLE) {
                        // Unselecting always proceeds after notifying the callback. Selecting
                        // toggles only when onItemSelected returns true, so a null callback or a
                        // refusal leaves the box unchecked.
                        if (checkBox.isChecked) {
                            callback?.onItemUnselected(wrapper.summary.roomId)
                            checkBox.isChecked = !checkBox.isChecked
                            wrapper.isSelected = checkBox.isChecked
                        } else {
                            if (callback?.onItemSelected(wrapper.summary.roomId) == true) {
                                checkBox.isChecked = !checkBox.isChecked
                                wrapper.isSelected = checkBox.isChecked
                            }
                        }
                    } else {
                        callback?.onItemClicked(wrapper.summary.roomId)
                    }
                }
            })
        }
    }

    fun setEventCallback(callback: EventCallback) {
        this.callback = callback
    }
}
