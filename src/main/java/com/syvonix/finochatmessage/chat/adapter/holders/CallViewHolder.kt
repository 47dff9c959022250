/*
 * Renders call invite, answer and hangup events as a one-line status text with an optional start
 * icon. The event type comes from the decrypted event when the row is encrypted, but content,
 * "info" and sender are read from the row's own event. Hangup text depends on the reason, the call
 * duration, the incoming flag and whether the current user sent the event. The icon depends on the
 * "isVideoCall" flag and on whether the sender is the current user.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.syvonix.finochat.repository.call.CallUtilities
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R

import io.reactivex.functions.Action

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.EventDisplay
import org.gallarel.androidsdk.util.JsonUtils

class CallViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    private val text: TextView = itemView.findViewById(R.id.msg_body)

    init {
        // LinkMovementMethod lets ClickableSpans in this text receive taps.
        text.movementMethod = LinkMovementMethod.getInstance()
    }


    @SuppressLint("SetTextI18n")
    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)

        // For encrypted rows the clear event carries the real call type.
        val event = if (row.event.isEncrypted) row.event.clearEvent else row.event
        text.maxWidth = maxContentWidth(row, message)

        val contentMap = JsonUtils.toMap(row.event.content.asJsonObject.toString())
        // A missing or non-map "info" gives null, so the video flag and the duration are null as
        // well.
        val info = (contentMap["info"] as? Map<String, *>)
        // The flag must be a string; "1" or "0" picks an icon, and any other value or type clears
        // the icon.
        val isVideoCall = info?.get("isVideoCall") as? String
        // Event types other than these three leave the text unchanged.
        when (event.type) {
            Event.EVENT_TYPE_CALL_INVITE,
            Event.EVENT_TYPE_CALL_ANSWER -> {
                val eventDisplay = EventDisplay(mContext, row.event, row.roomState)
                text.text = " ${eventDisplay.textualDisplay}"
            }
            Event.EVENT_TYPE_CALL_HANGUP -> {
                // The reason is compared as a raw map value, so only an exact string match counts.
                if (contentMap["reason"] == "busy") {
                    text.text = " 忙线中"
                } else if (contentMap["reason"] == "IMXCall.CALL_ERROR_USER_NOT_RESPONDING") {
                    // The !! throws NullPointerException when there is no current session.
                    val ownset = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                    if (row.event.sender == ownset) {
                        text.text = " 对方无应答"
                    } else {
                        text.text = " 对方已取消"
                    }
                } else {
                    // A value that is not a Double gives null here, which shows the plain
                    // call-ended text.
                    val duration = info?.get("duration") as? Double
                    // Truncation decides this branch: a duration of 0.7 becomes 0 and counts as a
                    // call that never connected, while 1500.0 does not.
                    if (duration != null && (duration.toInt() == -1 || duration.toInt() == 0)) {
                        // A missing isIncoming value is read as "0", an outgoing call.
                        if ((info?.get("isIncoming") as? String ?: "0") == "1") {
                            val ownset = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                            if (row.event.sender == ownset) {
                                text.text = " 已拒绝"
                            } else {
                                text.text = " 对方已取消"
                            }
                        } else {
                            val ownset = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                            if (row.event.sender == ownset) {
                                text.text = " 已取消"
                            } else {
                                text.text = " 对方已拒绝"
                            }
                        }
                    } else {
                        if (duration != null) {
                            // The duration is divided by 1000 before formatting, so 65000.0
                            // becomes 65 seconds.
                            text.text = " 通话时长 " + CallUtilities.formatSecondsToHMS(duration.toLong() / 1000)
                        } else {
                            text.text = " 通话结束"
                        }
                    }
                }
            }
        }
        // String?.equals on a null session id is true only when the sender is also null.
        val isOwn = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId.equals(row.event.sender)
        when (isVideoCall) {
            "1" -> {
                // Blue icons mark the current user's own events and white icons mark other users'
                // events.
                text.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        mContext,
                        if (isOwn) R.drawable.v_video_ico_end_blue else R.drawable.v_video_ico_end_white
                    ), null, null, null
                )
            }
            "0" -> {
                text.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        mContext,
                        if (isOwn) R.drawable.v_voice_ico_end_blue else R.drawable.v_voice_ico_end_white
                    ), null, null, null
                )
            }
            null -> {
                // Clearing the drawable matters because a recycled holder may still show an icon
                // from an earlier row.
                text.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
            }
            else -> {
                text.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
            }
        }
    }

    /**
     * Returns null for a null src and unstyled text for a blank des. Otherwise it makes the first
     * occurrence of des clickable, so des must occur in src: if it is missing, begin is -1 and
     * setSpan throws.
     */
    private fun toSpannableString(src: String?, des: String?, action: Action): SpannableString? {
        if (src == null) return null
        if ((des == null) || des.isBlank()) {
            return SpannableString(src)
        }
        val begin = src.indexOf(des)
        val end = begin + des.length
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                action.run()
            }

            override fun updateDrawState(ds: TextPaint) {//去横线
                ds.isUnderlineText = false
                // Keeps the theme's link color even though the underline is removed.
                ds.color = ds.linkColor
            }
        }
        val ss = SpannableString(src)
        // With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins the span, and text
        // inserted at its end does not.
        ss.setSpan(clickableSpan, begin, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return ss
    }
}
