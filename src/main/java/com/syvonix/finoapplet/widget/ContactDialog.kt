/*
 * Builds the popup entirely in its constructor. The layout is inflated first because both setup
 * steps read mPopView, then the window is sized and filled, and then the click handlers are
 * attached. Contact details are read once at construction from the current session and
 * ContactsCache, so later changes do not update an open dialog. show() places it at the centre of
 * the screen.
 */
package com.syvonix.finoapplet.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finoapplet.R
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils

/**
 * Full-screen popup showing a contact's avatar, name, online state and organization,
 * with a button to start a chat with that contact.
 */
class ContactDialog(
    activity: Activity,
    qmId: String,
    preText: String?
) : PopupWindow(activity) {

    var mPopView: View

    init {
        mPopView = LayoutInflater.from(activity).inflate(R.layout.fino_contact_dialog, null)
        initView(activity, qmId)
        initListener(activity, qmId, preText)
    }

    private fun initListener(activity: Activity, qmId: String, preText: String?) {
        (mPopView.findViewById<View>(R.id.send_qmessage) as ImageButton).setOnClickListener(View.OnClickListener {
            // If the cache holds no non-blank value for qmId, the click is ignored and the popup
            // stays open. Otherwise a chat is opened with preText as the message and the popup is
            // dismissed.
            val id = ContactsCache.get(qmId)
            if (id.isNullOrBlank()) {
                return@OnClickListener
            }
            ServiceFactory.getInstance().chatUIManager.startRoomChatOnSessionInitWithMessage(
                activity,
                ContactsCache.get(qmId),
                preText
            )
            dismiss()
        })

        // Tapping the dimmed area around the content closes the popup.
        this.mPopView.setOnClickListener(View.OnClickListener { dismiss() })

        // Consume clicks on the content so they don't dismiss the popup
        (this.mPopView.findViewById<View>(R.id.rl_content) as RelativeLayout).setOnClickListener(View.OnClickListener { })
    }

    private fun initView(activity: Activity, qmId: String) {
        this.setContentView(mPopView)
        val displayMetrics = activity.resources.displayMetrics
        // Sized to the full display so the translucent background dims the whole screen behind the
        // content.
        this.width = displayMetrics.widthPixels
        this.height = displayMetrics.heightPixels
        // Being focusable lets the popup take touch and key events itself, including dismissal by
        // the back key.
        this.isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.parseColor("#8C000000")))
        this.isOutsideTouchable = true

        val headImageView = mPopView.findViewById<View>(R.id.head_portrait) as ImageView
        ImageLoaders.userAvatarLoader().loadByUserId(activity, qmId, headImageView)

        val showName = mPopView.findViewById<View>(R.id.show_name) as TextView
        // Requires a current session, because the non-null assertion throws when there is none.
        showName.text =
                ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getUser(qmId).displayname

        val checkIsOnLine =
            ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getUser(qmId)
        // The indicator is styled only when the store knows this user. An inactive user gets the
        // offline shape at half opacity, and an unknown user keeps the layout's default look.
        if (checkIsOnLine != null) {
            if (checkIsOnLine.isActive()) {
                val isOnLine = mPopView.findViewById<View>(R.id.is_online) as TextView
                isOnLine.setBackground(activity.resources.getDrawable(R.drawable.online_shape))
            } else {
                val isOnLine = mPopView.findViewById<View>(R.id.is_online) as TextView
                isOnLine.setBackground(activity.resources.getDrawable(R.drawable.offline_shape))
                isOnLine.setAlpha(0.5f)
            }
        }

        val showQMessages = mPopView.findViewById<View>(R.id.show_qmessages) as TextView
        // Shows the organization name derived from qmId with every @ removed.
        showQMessages.text = AppUtils.getOrganizationName(qmId).replace("@", "")
    }

    fun show() {
        showAtLocation(mPopView, Gravity.CENTER, 0, 0)
    }
}
