/*
 * Binds a user row in the contacts list: avatar, display name resolved through `RemarkManager`, an
 * optional section header, and a tap behavior chosen by the callback's select status. Status 0
 * opens the user's profile and status 1 reports a single pick to the callback. Status 2 is
 * multi-select, where the row may end up disabled, locked or toggleable. That decision uses
 * `allFriend` from creation plus the callback's `isStrangerSelectable`, `isMeSelectable`,
 * `membersJoined` and `candidatesList`, checked in that order on each bind. The first check that
 * disqualifies the user returns early.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.UserDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.makeramen.roundedimageview.RoundedImageView

class ContactsUserHolder private constructor(
    view: View,
    private val callback: ContactsCallback?,
    private val allFriend: List<String>
) :
    BaseContactsHolder(view) {

    private val header = view.findViewById<TextView>(R.id.header)
    private val avatar = view.findViewById<RoundedImageView>(R.id.avatar)
    private val name = view.findViewById<TextView>(R.id.name)
    private val divider = view.findViewById<View>(R.id.divider)
    private val checkBox = view.findViewById<CheckBox>(R.id.checkBox)

    init {
        // Checkbox visibility is decided once, when the holder is built, so a later change of
        // select status is not reflected in this holder.
        if (callback?.selectStatus() == ContactsAdapter.MULTI) {
            checkBox.visibility = View.VISIBLE
        }
    }

    /**
     * Tap toggles the checkbox and reports the change, using `onClicked` for an addition and
     * `onRemoved` for a removal.
     */
    private fun availableClick(fcid: String, remark: String) {
        itemView.setOnClickListener {
            if (checkBox.isChecked) {
                checkBox.isChecked = false
                callback?.onRemoved(fcid)
            } else {
                checkBox.isChecked = true
                callback?.onClicked(fcid, remark)
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(
            inflater: LayoutInflater,
            parent: ViewGroup,
            callback: ContactsCallback?,
            friends: List<String>
        ): BaseContactsHolder {

            val view = inflater.inflate(R.layout.finocontacts_fragment_item_user, parent, false)
            return ContactsUserHolder(view, callback, friends)
        }
    }

    override fun onBind(activity: Activity, decorator: BaseDecorator) {
        decorator as UserDecorator
        val user = decorator.user
        val userId = user.toFcid
        // This resolved display name is shown in the row and sent with click events; the profile
        // screen gets the raw remark instead.
        val remark = RemarkManager.globalDisplayName(userId,user.remark)
        val status = (callback?.selectStatus() ?: 0)

        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, user.toFcid, avatar)
        name.text = remark
        // A non-blank character shows the section header in place of the divider; otherwise the
        // divider is shown and the header hidden.
        if (decorator.character.isNotBlank()) {
            header.text = decorator.character
            header.visibility = View.VISIBLE
            divider.visibility = View.GONE
        } else {
            header.visibility = View.GONE
            divider.visibility = View.VISIBLE
        }
        when (status) {
            0 -> {
                itemView.setOnClickListener {
                    BaseInfoActivity.start(itemView.context, userId, user.remark)
                }
            }
            1 -> {
                itemView.setOnClickListener {
                    callback?.onClicked(userId, remark)
                }

            }
            2 -> {
                // Status 2 can only come from a non-null callback, since a null callback yields 0,
                // so `!!` holds here.
                val selectStatus = callback!!.isStrangerSelectable()
                // A blank id, or a non-friend while strangers are blocked, gets a disabled,
                // unchecked row with no listener, and the later checks are skipped.
                if (TextUtils.isEmpty(userId) || (!selectStatus && !allFriend.contains(userId))) {
                    itemView.isEnabled = false
                    itemView.setOnClickListener(null)
                    checkBox.isEnabled = false
                    checkBox.isChecked = false
                    return
                }
                val meSelectable=callback.isMeSelectable()
                // Only an explicit `false` excludes the current user; any other value lets the
                // later checks run.
                if (meSelectable == false) {
                    // A current session must exist here, or `!!` throws.
                    val currentSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                if(userId==currentSession.myUserId){
                    itemView.isEnabled = false
                    itemView.setOnClickListener(null)
                    checkBox.isEnabled = false
                    checkBox.isChecked = false
                    return
                }

                }
                // `membersJoined` must be non-null in multi-select. Users already in it are
                // locked: the row is disabled, so its taps do not reach the listener, and it is
                // checked only if it is also a candidate.
                val pinnedUsers = callback.membersJoined()!!
                if (pinnedUsers.contains(userId)) {
                    itemView.isEnabled = false
                    availableClick(userId, remark)
                    checkBox.isEnabled = false
                    // `== true` treats a null candidate list as unchecked, while the branch below
                    // uses `!!` and throws on null.
                    checkBox.isChecked = callback.candidatesList()?.contains(userId) == true
                } else {
                    // Re-enabling here matters because a recycled view may have been disabled by
                    // an earlier bind.
                    itemView.isEnabled = true
                    availableClick(userId, remark)
                    checkBox.isEnabled = true
                    checkBox.isChecked = callback.candidatesList()!!.contains(userId)
                }


            }
        }
    }
}
