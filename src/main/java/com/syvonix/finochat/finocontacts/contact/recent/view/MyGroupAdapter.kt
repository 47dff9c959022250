/*
 * Shows the user's rooms on two pager pages: page 0 lists the rooms in created and page 1 the
 * rooms in joined. Each non-empty page is a vertical RecyclerView driven by a BaseAdapter. For
 * each row, its bind callback loads the Room from the current session's store and fills a
 * GroupViewHolder: avatar, member count, room-type label, external marks and display name. Tapping
 * a row opens the room screen for that roomId and then finishes the host activity. Each page view
 * is added to the container when it is created and removed when it is destroyed, and that view
 * also serves as the page's key object.
 */
package com.syvonix.finochat.finocontacts.contact.recent.view

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.repository.matrix.getRoomDisplayName
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.externalMark
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.RoomSummary

internal class MyGroupAdapter(
    val activity: Activity,
    private val created: List<RoomSummary>,
    private val joined: List<RoomSummary>
) : PagerAdapter() {

    /**
     * The bind callback caps the name's width at screenWidth minus the measured tag container
     * width minus fixWidth. For example, on a 1080px screen at density 3, fixWidth is 228px; with
     * a 150px tag container, maxWidth is 1080 - 150 - 228 = 702px. The container is measured with
     * UNSPECIFIED specs so that it reports its natural width.
     */
    private val screenWidth =
        activity.resources.displayMetrics.widthPixels
    private val fixWidth = activity.dip(76)

    /**
     * instantiateItem returns the page view itself as the key, so a plain equality check matches a
     * page to its key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * The page count is fixed at two, and getPageTitle and instantiateItem both split on position
     * 0 versus any other position.
     */
    override fun getCount(): Int {
        return 2
    }

    /**
     * Undoes the addView made in instantiateItem.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val data = if (position == 0) created else joined
        // An empty list yields a bare View, so that page shows nothing instead of an empty list.
        val view = if (data.isNotEmpty()) {
            LayoutInflater.from(container.context)
                .inflate(R.layout.finocontacts_view_recyclerview, container, false)
                .findViewById<RecyclerView>(R.id.view)
                .apply {
                    // ViewGroups skip their own onDraw by default; this makes the RecyclerView
                    // draw.
                    setWillNotDraw(false)
                    layoutManager = LinearLayoutManager(container.context)
                    adapter = BaseAdapter<RoomSummary>().apply {
                        item(
                            R.layout.finocontacts_item_my_group,
                            onCreate = { view -> GroupViewHolder(view, view) }, onBind = { item, index ->
                            val holder = this
                            val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getRoom(item.roomId)
                            ImageLoaders.roomAvatarLoader()
                                .load(container.context, ServiceFactory.getInstance().sessionManager.currentSession!!, room, item, holder.avatar)
                            holder.divider.visibility = if (index == 0) View.INVISIBLE else View.VISIBLE
                            holder.number.text = room.joinedMembers.size.toString() + activity.getString(R.string.fc_people)
                            when (room.channelType) {
                                ChannelType.SHARE -> {
                                    holder.roomType.visibility = View.VISIBLE
                                    holder.roomType.text = container.context.getString(R.string.fc_room_type_channel_share)
                                }
                                ChannelType.PRIVATE -> {
                                    holder.roomType.visibility = View.VISIBLE
                                    holder.roomType.text = container.context.getString(R.string.fc_room_type_channel_private)
                                }
                                ChannelType.PUBLIC -> {
                                    holder.roomType.visibility = View.GONE
                                    holder.roomType.text = ""
                                }
                                else -> {
                                    // Rooms with no matching channel type show a label only when
                                    // the room is secret and not federated. The label text passes
                                    // through SecurityWallReplace.
                                    if (room.state.is_secret && !room.state.federate) {
                                        holder.roomType.visibility = View.VISIBLE
                                        holder.roomType.text = SecurityWallReplace.replace("保密")
                                    } else {
                                        holder.roomType.visibility = View.GONE
                                        holder.roomType.text = ""
                                    }
                                }
                            }

                            holder.externalName.visibility = View.GONE
                            holder.externalMark.visibility = View.GONE
                            if(item.latestRoomState.mRoomCreateContent.isDirect){
                                // Both external views were set to GONE just above, so a recycled
                                // row starts clean. For a direct chat, externalMark receives both
                                // views along with the other user's id taken from the room state.
                                val type = RoomUtils.getDirectChatUserId((room.state), ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                                externalMark(holder.externalName,holder.externalMark,type)
                            }else{
                                val feature = FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature()
                                // For a group, only the external mark is shown, and only when the
                                // license feature is not Swan, the room federates, and the room is
                                // not a channel.
                                if(!feature.isSwan()&&room.state.federate && !room.state.isChannel){
                                    holder.externalName.visibility = View.GONE
                                    holder.externalMark.visibility = View.VISIBLE
                                }else{
                                    holder.externalName.visibility = View.GONE
                                    holder.externalMark.visibility = View.GONE
                                }
                            }
                            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                            holder.tagContainer.measure(spec, spec)
                            holder.name.maxWidth = screenWidth - holder.tagContainer.measuredWidth - fixWidth
                            holder.name.text = getRoomDisplayName(item, ServiceFactory.getInstance().sessionManager.currentSession!!)
                            holder.itemView.setOnClickListener {
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing room activity on the
                                // back stack and clears the activities above it.
                                ARouter.getInstance().build("/finoroom/roomActivity")
                                        .withString("roomId", item.roomId)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .navigation(container.context)
                                // Closes this list once navigation has been started.
                                activity.finish()
                            }
                        })
                        // Hands the page's list to the BaseAdapter as its rows.
                        setData(data)
                    }
                }
        } else {
            View(container.context)
        }
        // The page must be attached to the container before it is returned; destroyItem removes it
        // later.
        container.addView(view)
        return view
    }

    override fun getPageTitle(position: Int): String {
        // Position 0 gets the created-rooms title and every other position the joined-rooms title,
        // matching the list chosen in instantiateItem.
        return if (position == 0) "我创建的" else "我加入的"
    }
}
