/*
 * Shows a system notice row in the chat list. When the layout has a confirmation reminder, it also
 * lets the user confirm or decline an authentication of the other room member. onBind wires the
 * reminder buttons first, then picks the notice text. License-gated system notices with clickable
 * spans are tried first, then the event's textual display, which gets a re-edit link for the
 * user's own redactions still held in ReEditMsgCache. Confirming, either directly or through the
 * popup's commit button, sends authenticationRequest; an HTTP 200 marks the room authenticated,
 * collapses the row through setVisibility and stores a timestamp under "<roomId>_authentication".
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.text.SpannableContext
import com.syvonix.finochat.components.view.setCornerRadius
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.account.AuthenticationUserInfo
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.message.ReEditMsgCache
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.UiThreadUtil
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.ShowInvitePopWindowEvent
import com.syvonix.finochatmessage.chat.tools.SystemNoticeHelper
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.utility.utils.selectabletexthelper.TextLayoutUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.EventDisplay
import org.gallarel.androidsdk.util.Log
import java.net.HttpURLConnection

class NoticeViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
    private val noticeTextView: TextView = itemView.findViewById(R.id.msg_notice)

    /**
     * Nullable because the layout bound to this holder may lack the reminder block; onBind and
     * setVisibility skip all reminder work when it is null.
     */
    private val confirmReminder: LinearLayout? = itemView.findViewById(R.id.confirm_reminder)

    /**
     * Builds and shows the decline dialog on the UI thread. The dialog is shown only when
     * itemView's context is an Activity; with any other context the method does nothing visible.
     */
    private fun initPopupWindow(row: MessageRow) {
        UiThreadUtil.runOnUiThread {
            val context: Context = itemView.context
            val inflater = LayoutInflater.from(context)
            val contentView = inflater.inflate(
                R.layout.orgname_username_authentication, null
            )

            // 获取屏幕的宽度
            val screenWidth: Int = itemView.context.resources.displayMetrics.widthPixels
            // 获取屏幕的高度
            val screenHeight: Int = itemView.context.resources.displayMetrics.heightPixels
            // The popup is sized to the full display in pixels, so its background drawable spans
            // the whole screen rather than just the dialog card.
            val popupWindow = PopupWindow(
                contentView,
                screenWidth,
                screenHeight
            )
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#8C000000")))

            if (context is Activity) {
                // Despite the variable name, this holds the current user's id; getOrganizationName
                // derives the shown name from it, and every "@" is then stripped.
                val sessionOrganizationName = ServiceFactory.getInstance().sessionManager.currentSession?.getMyUserId()

                var orgName = AppUtils.getOrganizationName(sessionOrganizationName)
                orgName = orgName.replace("@","")

                var session = ServiceFactory.getInstance().sessionManager.currentSession

                // 群名称
                val title: String = RoomUtils.getRoomDisplayName(
                    context,
                    session,
                    ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(
                        row.roomState.roomId
                    ), 2
                )
                // A tap anywhere on the overlay closes the dialog without sending anything.
                contentView.setOnClickListener { v: View? -> popupWindow.dismiss() }

                // This empty listener makes the inner card clickable, so taps inside it are
                // consumed there and never reach the overlay's dismiss listener.
                contentView.findViewById<RelativeLayout>(R.id.rl_content)
                    .setOnClickListener { v: View ->
                          // Do nothing
                    }

                val showOrgname: TextView = contentView.findViewById(R.id.show_orgname)
                showOrgname.text = orgName

                val showUsername: TextView = contentView.findViewById(R.id.show_username)
                showUsername.text = title


                val button = contentView.findViewById<Button>(R.id.button_cancel)
                button.setCornerRadius(
                    Color.parseColor("#339BA2AE"),
                    TextLayoutUtil.dp2px(mContext, 5f)
                )

                contentView.findViewById<Button>(R.id.button_cancel).setOnClickListener { v ->
                    popupWindow.dismiss()
                }

                // The commit button sends the same request as the confirm reminder button in
                // onBind; the only difference is that the last AuthenticationUserInfo argument is
                // false here and true there.
                val commitButton = contentView.findViewById<Button>(R.id.button_commit)
                commitButton.setCornerRadius(
                    Color.parseColor("#039E86"),
                    TextLayoutUtil.dp2px(mContext, 5f)
                )

                contentView.findViewById<Button>(R.id.button_commit).setOnClickListener { v ->


                    val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(
                        row.roomState.roomId
                    )

                    // 群成员
                    var member: RoomMember = RoomMember()
                    // The loop keeps the last member whose id differs from the current user's. For
                    // a room of two, that is the other member. If no such member exists, member
                    // stays a blank RoomMember and the request falls back to an empty user id.
                    for (m in room.members) {
                        if (m.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.getMyUserId()) {
                            member = m
                        }
                    }

                    // Sent asynchronously; the popup closes at once. Only a 200 answer marks the
                    // room and hides the row; other results and errors are only logged.
                    RetrofitUtil.apiService().authenticationRequest(
                            AuthenticationUserInfo(
                                    member.userId?:"", null, null, 2, false
                            )
                    ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                if (response.code() == HttpURLConnection.HTTP_OK){
                                    Log.d("TextViewHolder", "认证成功。")
                                    room.setUserAuthenticated(true)

                                    // On success the row hosting this holder is collapsed, so the
                                    // reminder disappears without a rebind.
                                    setVisibility(View.GONE, row.event.roomId)

                                    // The key is the room id plus "_authentication", and the value
                                    // is the success time in milliseconds. commit() writes
                                    // synchronously on the main thread, where this callback runs.
                                    val prefKey: String = row.event.roomId +"_authentication"
                                    val editor = mContext.getSharedPreferences(
                                        "APP_SERVER_URL_SHARED_PREFS",
                                        Context.MODE_PRIVATE
                                    ).edit()
                                        .putLong(prefKey, System.currentTimeMillis())
                                    editor.commit()
                                }
                            }, { throwable -> Log.e("TextViewHolder", "findStock:" + throwable.message)})

                    // The dialog closes right away, before any response arrives, so a failed
                    // request leaves no visible trace.
                    popupWindow.dismiss()
                }

                // Focusable lets the popup take touches and the back key. Outside touches are off,
                // so only the overlay, cancel and commit listeners can close it.
                popupWindow.isFocusable = true
                popupWindow.isOutsideTouchable = false
                popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
            }



        }
    }

    /**
     * Reminder listeners are reassigned on every bind, so each button acts on the row most
     * recently bound to this holder.
     */
    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)

        Log.d("mukui000", "row.shouldHide = " + row.shouldHide.toString())
        if (confirmReminder != null) {
            val confirmReminderIsButton = confirmReminder.findViewById<Button>(R.id.confirm_reminder_is)
            confirmReminderIsButton.setCornerRadius(
                Color.parseColor("#039E86"), TextLayoutUtil.dp2px(
                    mContext, 5f
                )
            )

            // Confirming directly resolves the member exactly as the popup's commit path does,
            // then sends the request without any dialog.
            confirmReminderIsButton.setOnClickListener { v ->

                val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(
                    row.roomState.roomId
                )

                // 群成员
                var member: RoomMember = RoomMember()
                for (m in room.members) {
                    if (m.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.getMyUserId()) {
                        member = m
                    }
                }

                RetrofitUtil.apiService().authenticationRequest(
                        AuthenticationUserInfo(
                                member.userId?:"", null, null, 2, true
                        )
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response.code() == HttpURLConnection.HTTP_OK){
                                Log.d("TextViewHolder", "认证成功。")
                                // Collapses the row and flags the room as authenticated, then
                                // records the success time, mirroring the popup path.
                                setVisibility(View.GONE, row.event.roomId)

                                room.setUserAuthenticated(true)

                                val prefKey: String = row.event.roomId +"_authentication"
                                val editor = mContext.getSharedPreferences(
                                    "APP_SERVER_URL_SHARED_PREFS",
                                    Context.MODE_PRIVATE
                                ).edit()
                                    .putLong(prefKey, System.currentTimeMillis())
                                editor.commit()
                            }
                        }, { throwable -> Log.e("TextViewHolder", "findStock:" + throwable.message)})
            }

            val confirmReminderNotButton = confirmReminder.findViewById<Button>(R.id.confirm_reminder_not)
            confirmReminderNotButton.setCornerRadius(
                Color.parseColor("#339BA2AE"), TextLayoutUtil.dp2px(
                    mContext, 5f
                )
            )
            // Declining does not call the server itself; it only opens the full-screen dialog
            // built by initPopupWindow.
            confirmReminderNotButton.setOnClickListener { v ->
                initPopupWindow(row)
            }
        }

        // Special notice rendering applies only when the license feature reports isSwan. Each
        // branch returns early when toSpannableString yields text; a null result falls through to
        // the default event text below.
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val feature = licenseService.getFeature()
        if (feature.isSwan()) {
            if (SystemNoticeHelper.isComplianceNotice(message)) {
                val result =
                    SystemNoticeHelper.toSpannableString(message) { RxBus.post(ShowInvitePopWindowEvent()) }
                if (result != null) {
                    noticeTextView.text = result
                    noticeTextView.movementMethod = LinkMovementMethod.getInstance()
                    return
                }
            } else if (SystemNoticeHelper.isTransposeNotice(message)) {
                // The clickable part opens RoomActivity for the message's "roomId" extra. A
                // missing extra makes the click do nothing, and a non-String value would fail the
                // cast.
                val result = SystemNoticeHelper.toSpannableString(message) {
                    message.extra?.get("roomId")?.let {
                        RoomActivity.start(itemView.context, it as String)
                    }
                }
                if (result != null) {
                    noticeTextView.text = result
                    noticeTextView.movementMethod = LinkMovementMethod.getInstance()
                    return
                }
            } else if (SystemNoticeHelper.isSwanAccountLogin(message)) {
                val result =
                    SystemNoticeHelper.toSpannableString(message) { RxBus.post(ShowInvitePopWindowEvent()) }
                if (result != null) {
                    noticeTextView.text = result
                    noticeTextView.movementMethod = LinkMovementMethod.getInstance()
                    return
                }
            } else if (SystemNoticeHelper.isSwanAccountOpen(message)) {
                val result =
                    SystemNoticeHelper.toSpannableString(message) { RxBus.post(ShowInvitePopWindowEvent()) }
                if (result != null) {
                    noticeTextView.text = result
                    noticeTextView.movementMethod = LinkMovementMethod.getInstance()
                    return
                }
            }
        }


        // Default text is the textual display that EventDisplay builds from the event and room
        // state.
        var noticeText =
            EventDisplay(itemView.context, row.event, row.roomState).textualDisplay
        // Only redactions sent by the current user get the link, and only while the redacted event
        // is still found in ReEditMsgCache under the redacted id.
        if (row.event.type == "m.room.redaction" && isSender(row.event)) {
            if (ReEditMsgCache.get(row.event.getRedacts()) != null) {
                val context = SpannableContext()
                // The SpannableContext DSL appends a space and a clickable re-edit label. A click
                // passes the adapter and this event to the item listener, if one is set.
                noticeText = with(context) {
                    +noticeText + " " + click(
                        {
                            mMessageItemListener?.onReEditMsg(mAdapter, row.event)
                        },
                        false,
                        text = {
                            itemView.context.getString(R.string.re_edit)
                        }
                    )
                }
                noticeTextView.text = noticeText
                // LinkMovementMethod is required for the clickable span to receive taps; without
                // it the text renders but clicks do nothing.
                noticeTextView.movementMethod = LinkMovementMethod.getInstance()
                return
            }
        }

        // This path sets only the text and leaves any movement method from an earlier bind in
        // place.
        noticeTextView.text = noticeText
    }

    /**
     * Has no effect on holders without the reminder block. The roomId argument is not read.
     */
    fun setVisibility(visibility: Int, roomId: String) {
        if (confirmReminder == null) {
            return
        }
        itemView.visibility = visibility
        // The cast assumes itemView carries RecyclerView.LayoutParams, which holds once the view
        // has been laid out in a RecyclerView.
        val param = itemView.layoutParams as RecyclerView.LayoutParams
        if (visibility == View.VISIBLE) {
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT
            param.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // Zero width and height make the hidden row take no space in the list; changing
            // visibility alone would not shrink it.
            param.height = 0
            param.width = 0
        }
        // Reassigning the params is what applies the new size, since the fields were changed on
        // the existing object.
        itemView.layoutParams = param
    }
}
