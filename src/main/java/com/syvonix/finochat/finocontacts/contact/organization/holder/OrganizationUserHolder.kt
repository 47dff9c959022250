/*
 * Binds one organization member row in a RecyclerView list: it shows the capital header or a
 * divider, the name and its colour, the external and bot marks and the avatar, then sets the row's
 * click behaviour from the selectable mode fixed at construction. Mode 0 opens the member's
 * profile, mode 1 reports a single pick, and mode 2 runs multi-select. In mode 2, rows are enabled
 * or disabled, and each click toggles the check box and notifies both the ContactsCallback and the
 * ActionListener. The user's checked flag is copied from checkedUsers at bind time and then
 * changed in place on click.
 */
package com.syvonix.finochat.finocontacts.contact.organization.holder

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.organization.listener.ActionListener
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity
import com.syvonix.finochat.model.db.OrganizationUser
import com.syvonix.finochat.model.db.OrganizationUserWrapper
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.externalMark

class OrganizationUserHolder(
        view: View,
        private val activity: Activity,
        private val callback: ContactsCallback?,
        private val selectable: Int
) : RecyclerView.ViewHolder(view) {

    private val divider = view.findViewById<View>(R.id.divider)
    private val header = view.findViewById<TextView>(R.id.headerCapital)
    private val avatar: ImageView = view.findViewById(R.id.contacts_avatar)
    private val name: TextView = view.findViewById(R.id.contacts_name)
    private val externalMark = view.findViewById<TextView>(R.id.external)
    private val isBot: TextView? = view.findViewById(R.id.contacts_is_bot)
    private val botInviteMark: TextView? = view.findViewById(R.id.contacts_bot_invite)

    private val checkBox: CheckBox = view.findViewById(R.id.contacts_check_box)

    /**
     * The check box is shown only once, here, because selectable never changes for a given holder.
     */
    init {
        // multi-select mode shows the check box
        if (selectable == 2) {
            checkBox.visibility = View.VISIBLE
        }
    }

    /**
     * The invite mark is shown only for "BotAllHolder" rows whose fcid is found in ContactsCache;
     * every other holder type hides it, so a reused view never keeps an old mark.
     */
    private fun botType(holderType: String?, user: OrganizationUser) {
        if (holderType == "BotAllHolder") {
            botInviteMark?.isVisible = ContactsCache.get(user.fcid) != null
        } else {
            botInviteMark?.isVisible = false
        }
    }

    /**
     * Sets the check state from checkedUsers and enables the row again, since canNotSelect may
     * have disabled it on an earlier bind. Unchecking always works and calls onRemoved, then
     * onUserRemoving. Checking is refused with a toast for the not-activated state; otherwise it
     * calls onClicked, then onUserAdding.
     */
    private fun canBeSelect(
            user: OrganizationUser,
            checkedUsers: List<String>,
            callback: ContactsCallback?,
            actionListener: ActionListener?
    ) {
        user.checked = checkedUsers.contains(user.fcid)
        checkBox.isChecked = user.checked
        checkBox.isEnabled = true
        itemView.isEnabled = true
        itemView.setOnClickListener {
            if (checkBox.isChecked) {
                user.checked = false
                checkBox.isChecked = false
                callback?.onRemoved(user.fcid)
                actionListener?.onUserRemoving()
            } else {
                // -10000: user not activated
                if (user.state == -10000L) {
                    Toast.makeText(activity, "用户尚未激活", Toast.LENGTH_SHORT).show()
                } else {
                    user.checked = true
                    checkBox.isChecked = true
                    callback?.onClicked(user.fcid, user.name)
                    actionListener?.onUserAdding()
                }
            }
        }
    }


    /**
     * Clears and disables the row and removes its click listener, so a reused row cannot run the
     * toggle from an earlier bind.
     */
    private fun canNotSelect() {
        checkBox.isChecked = false
        checkBox.isEnabled = false
        itemView.isEnabled = false
        itemView.setOnClickListener(null)
    }

    /**
     * Exactly one of header and divider is visible. A pinyin of "zhang" shows "z" as the header; a
     * null or blank pinyin shows the divider instead.
     */
    private fun setHeader(wrapper: OrganizationUserWrapper) {
        if (wrapper.pinyin.isNullOrBlank()) {
            header.visibility = View.GONE
            divider.visibility = View.VISIBLE
        } else {
            header.visibility = View.VISIBLE
            header.text = wrapper.pinyin.substring(0, 1)
            divider.visibility = View.GONE
        }
    }

    private fun setNameAvatar(user: OrganizationUser) {
        name.text = user.name
        externalMark(externalMark, user.fcid)
        // Not-activated users get the lighter colour. The colour is set on every bind so a reused
        // row never keeps the previous user's colour.
        val nameColor = if (user.state == -10000L) Color.parseColor("#c3c5c4") else Color.parseColor("#3c3c3c")
        name.setTextColor(nameColor)
        isBot?.isVisible = isBot(user.fcid)
        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, user.fcid, avatar)
    }

    fun onBind(
            mode: String?,
            holderType: String?,
            wrapper: OrganizationUserWrapper,
            friendIds: Set<String>,
            selectAll: Boolean,
            canChecked: Boolean,
            checkedUsers: List<String>,
            actionListener: ActionListener?
    ) {
        val user = wrapper.user

        // isActivated is only written in "topTime" mode, where it is true when topTime is above
        // zero; other modes leave it as it is.
        if (mode == "topTime") {
            itemView.isActivated = user.topTime > 0
        }
        // bot === invite标志
        botType(holderType, user)
        setHeader(wrapper)
        setNameAvatar(user)

        // A selectable value other than 0, 1 or 2 leaves the row's click listener unchanged.
        when (selectable) {
            // open profile
            0 -> {
                itemView.setOnClickListener {
                    if (user.state == -10000L) {
                        Toast.makeText(activity, com.syvonix.finochat.sdkcommon.R.string.fc_user_not_available, Toast.LENGTH_SHORT).show()
                    } else {
                        BaseInfoActivity.start(activity, user.fcid, user.name, user.state, botAppId = user.appId)
                    }
                }
            }
            // pick a single card
            1 -> {
                itemView.setOnClickListener { callback?.onClicked(user.fcid, user.name) }
            }
            // multi-select
            2 -> {
                // Checks run in order: members who already joined are disabled first. Next, unless
                // selectAll is set, anyone not in friendIds is disabled. For example, with
                // selectAll false and an fcid missing from friendIds, the row is disabled even if
                // that user never joined.
                if (callback!!.membersJoined()!!.contains(user.fcid)) {
                    canNotSelect()
                } else if (!selectAll && !friendIds.contains(user.fcid)) {
                    canNotSelect()
                } else {
                    if (canChecked) {
                        canBeSelect(user, checkedUsers, callback, actionListener)
                    } else {
                        // When canChecked is false, the signed-in user's own row cannot be picked;
                        // when it is true, that row is selectable like any other.
                        val currentFcId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                        if (currentFcId == user.fcid) {
                            canNotSelect()
                        } else {
                            canBeSelect(user, checkedUsers, callback, actionListener)
                        }
                    }
                }
            }
        }
    }
}
