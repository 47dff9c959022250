/*
 * Binds one search result row to a user's name and avatar, which is looked up by the user's id.
 * Tapping the row opens FriendInfoActivity for that user, with the id and name set as "userId" and
 * "name" extras.
 */
package com.syvonix.finochat.finocontacts.contact.organization.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity
import com.syvonix.finochat.model.contact.FriendAdding
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class OrganizationSearchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mName: TextView = itemView.findViewById(R.id.nickname)
    private val mAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)

    fun onBind(friend: FriendAdding) {
        val userId = friend.getFcid()
        val nick = friend.getName()
        mName.text = nick
        // The avatar is requested by user id, not by URL, so the loader resolves the image for
        // that id.
        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, userId, mAvatar)
        itemView.setOnClickListener {
            // userId and nick are captured from this bind, so a recycled row opens the user it
            // currently shows.
            val intent = Intent(itemView.context, FriendInfoActivity::class.java)
                .putExtra("userId", userId)
                .putExtra("name", nick)
            itemView.context.startActivity(intent)
        }
    }
}
