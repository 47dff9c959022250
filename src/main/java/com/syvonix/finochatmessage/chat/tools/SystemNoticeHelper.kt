/*
 * Recognises system notice messages by the noticeType entry in their extra map, and turns notice
 * text into clickable spans. Each check compares that entry with one constant. The compliance and
 * transpose checks return false if the lookup throws, and the transpose check also logs its
 * answer. The two span builders make part of the text run a caller-supplied Action when tapped.
 */
package com.syvonix.finochatmessage.chat.tools

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Action
import org.gallarel.androidsdk.rest.model.message.Message

object SystemNoticeHelper {
    private const val NOTICE_TYPE_ACCOUNT_LOGIN = "ACCOUNT_LOGIN"
    private const val NOTICE_TYPE_OPEN_ACCOUNT = "OPEN_ACCOUNT"
    private const val NOTICE_TYPE_WAITING = "WAITING"
    private const val NOTICE_TYPE_ON_SERVICE = "ON_SERVICE"
    private const val NOTICE_TYPE_SWAN_LOCAL = "SWAN_LOCAL"
    private const val NOTICE_TYPE_TRANSPOSE = "TRANSPOSE"
    private const val NOTICE_TYPE_COMPLIANCE = "COMPLIANCE"
    private const val NOTICE_TYPE_OPEN_RED_PACKET = "OPEN_RED_PACKET"
    private const val LOG = "systemNotice"

    /**
     * Returns false for a null message, a missing extra map or a missing key, and also when the
     * lookup throws.
     */
    fun isComplianceNotice(origin: Message?): Boolean {
        return try {
            val content = origin?.extra
            NOTICE_TYPE_COMPLIANCE == content?.get("noticeType")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Unlike isComplianceNotice, this has no try block, so an exception from the extra lookup
     * reaches the caller.
     */
    fun isOpenRedPacketNotice(origin: Message?): Boolean {
        val extra = origin?.extra
        val content = extra?.get("noticeType")
        return NOTICE_TYPE_OPEN_RED_PACKET == content
    }

    fun isSwanAccountLogin(origin: Message?): Boolean {
        val extra = origin?.extra
        val content = extra?.get("noticeType")
        return NOTICE_TYPE_ACCOUNT_LOGIN == content
    }

    fun isSwanAccountOpen(origin: Message?): Boolean {
        val extra = origin?.extra
        val content = extra?.get("noticeType")
        return NOTICE_TYPE_OPEN_ACCOUNT == content
    }

    fun isSwanLocalNotice(origin: Message?): Boolean {
        val extra = origin?.extra
        val content = extra?.get("noticeType")
        return NOTICE_TYPE_SWAN_LOCAL == content
    }

    fun isTransposeNotice(origin: Message?): Boolean {
        return try {
            val content = origin?.extra
            (NOTICE_TYPE_TRANSPOSE == content?.get("noticeType")).also {
                if (it) {
                    Log.i(LOG, "${origin?.body} " + "   是否为房间转换消息 ： 是")
                } else Log.i(LOG, "${origin?.body} " + "   是否为房间转换消息 ： 不是")
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Makes the first occurrence of the extra "highlink" text inside the body clickable. It
     * returns null when there is no highlink String, when the body is null, or when the text is
     * not found.
     */
    fun toSpannableString(message: Message, action: Action): SpannableString? {
        var body = message.body
        val highlink = message.extra["highlink"] as? String
        if (highlink != null) {
            // For the body "tap here now" and the highlink "here", start is 4 and end is 8.
            val start = body?.indexOf(highlink)?.takeIf { it >= 0 }
            val end = start?.plus(highlink.length)
            if (start != null && end != null) {
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        action.run()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                        // The span drops the underline and takes the paint's link colour, so it
                        // looks like a link without the underline.
                        ds.color = ds.linkColor
                    }
                }
                val ss = SpannableString(body)
                // Inclusive-exclusive means text inserted at the span's start joins the span, and
                // text inserted at its end does not.
                ss.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                return ss
            }
        }
        return null
    }

    /**
     * Builds the "received red packet" line from one format string. The names depend on whether
     * the current user sent the packet, and the first occurrence of the red packet word is
     * coloured and made clickable.
     */
    fun redPacketNoticeTextToSpannableString(context: Context, roomId: String, message: Message, action: Action): SpannableString? {
        val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(roomId)

        val senderId = message.extra["senderId"];

        // If the current user is the sender, the arguments are the receiver's display name and
        // then "you". Otherwise they are "you" and then the sender's display name.
        val body = if (senderId == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId) context.getString(R.string.fc_wallet_sb_received_sb_red_packet, RoomUtils.getUserDisplayName(message.extra["receiverId"] as String?, room.state), context.getString(R.string.fc_you)) else context.getString(R.string.fc_wallet_sb_received_sb_red_packet, context.getString(R.string.fc_you), RoomUtils.getUserDisplayName(senderId as String?, room.state))

        var start: Int
        val end: Int
        val redPacket: String = context.getString(R.string.fc_red_packet)
        // Only the first occurrence of the red packet word in the formatted text gets the span.
        start = body.indexOf(redPacket)
        end = start + redPacket.length

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                action.run()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                // Uses a fixed colour resource instead of the link colour, so this span differs in
                // colour from the one in toSpannableString.
                ds.color = ContextCompat.getColor(context, R.color.color_e44046)
            }
        }
        val ss = SpannableString(body)
        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return ss
    }

}
