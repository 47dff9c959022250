/*
 * Binds one invitation row of a RecyclerView from a room summary and a badge count. The holder
 * finds its child views once and stores itself in the row view's tag. onBind looks up the room in
 * the current session's store, then fills the avatar, badge, name, description and external mark.
 * Direct rooms show the other user's name with friend-request text; other rooms show the inviter's
 * name with invitation text. Tapping the row opens the invited-conversations route.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.model

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.externalMark
import com.syvonix.utility.views.BadgeView
import com.makeramen.roundedimageview.RoundedImageView

import org.gallarel.androidsdk.data.RoomSummary

class ContactsNewFriendHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val mInviterAvatar = view.findViewById<RoundedImageView>(R.id.avatar)
    private val mInviterName = view.findViewById<TextView>(R.id.name)
    private val mBadge = view.findViewById<BadgeView>(R.id.badge)
    private val description = view.findViewById<TextView>(R.id.description)
    private val external = view.findViewById<TextView>(R.id.external)

    init {
        // Stored in the tag so that code holding only the View can get this holder back.
        view.tag = this
    }

    fun onBind(summary: RoomSummary, badgeNumber: Int) {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        // With no session, store or room, the method returns before any update, so a recycled row
        // keeps what a previous bind put there.
        val room = currentSession?.dataHandler?.store?.getRoom(summary.roomId) ?: return

        mInviterAvatar.setBackgroundResource(android.R.color.white)
        ImageLoaders.roomAvatarLoader().load(view.context, ServiceFactory.getInstance().sessionManager.currentSession!!, room, summary, mInviterAvatar)
        mBadge.setNumber(badgeNumber)

        if (RoomSummaryUtils.isDirectRoom(room, summary)) {
            mInviterName.text = RoomUtils.getRoomDisplayName(view.context, ServiceFactory.getInstance().sessionManager.currentSession, room)
            description.text = "请求你加为好友"
            val userId =
                    RoomSummaryUtils.getOppositeFriendUserId(room, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
            // A null or blank opposite user id removes the mark from layout entirely. The
            // non-direct branch instead leaves its space reserved.
            if (userId.isNullOrBlank()) {
                external.visibility = View.GONE
            } else {
                externalMark(external, userId)
            }
        } else {
            mInviterName.text = RoomUtils.getUserDisplayName(summary.inviterUserId, room.state)
            description.text = "邀请你加入会话"
            external.visibility = View.INVISIBLE
        }

        view.setOnClickListener {
            FragmentContainerActivity.startRoute(
                    view.context,
                    "/finoconversation/invitedConversationsFragment",
                    "新的会话"
            )
        }
    }

}
