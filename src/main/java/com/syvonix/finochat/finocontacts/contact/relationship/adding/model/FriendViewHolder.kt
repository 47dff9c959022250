/*
 * Shows one user in a friend-adding row. onBind fills the name, loads the avatar by user id and
 * sets a click listener chosen from the mode and callback, which are fixed when the holder is
 * built.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.model

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.relationship.adding.adapter.FriendAddingAdapter
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity
import com.syvonix.finochat.model.contact.FriendAdding
import com.syvonix.finochat.repository.image.loader.ImageLoaders

/**
 * A user found when adding friends. In SELECTOR_SEARCHER mode a tap picks the user through the
 * callback; in NEW_FRIEND mode it opens the user's profile.
 */
class FriendViewHolder(view: View, private val mode: Int, private val callback: ContactsCallback?) :
    RecyclerView.ViewHolder(view) {

    /**
     * Both views must exist in the row layout, or findViewById returns null and this non-null
     * field throws when the holder is built.
     */
    private val mName: TextView = itemView.findViewById(R.id.nickname)
    private val mAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)

    fun onBind(friend: FriendAdding) {
        // The fcid keys the avatar and is the id handed on when the row is tapped; each bind
        // replaces the listener, so a recycled row never acts on its previous user.
        val userId = friend.getFcid()
        val nick = friend.getName()
        mName.text = nick
        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, userId, mAvatar)
        itemView.setOnClickListener {
            // SELECTOR_SEARCHER with a null callback falls through to opening the profile, like
            // any other mode.
            if (mode == FriendAddingAdapter.SELECTOR_SEARCHER && callback != null) {
                callback.onClicked(userId, nick)
            } else {
                // The profile screen gets the user as the extras "userId" and "name".
                val intent = Intent(itemView.context, FriendInfoActivity::class.java)
                    .putExtra("userId", userId)
                    .putExtra("name", nick)
                itemView.context.startActivity(intent)
            }
        }
    }
}
