/*
 * Binds one row of a room's message search results: sender avatar, sender name, a formatted
 * timestamp and the message body with the event's highlight terms coloured. onBind decodes the
 * event content into a Message, and the Message's proxy_for decides whether the avatar and name
 * come from the proxied sender or from the event's sender id. The date string is built off the
 * main thread and posted back. A click on the row hides the keyboard and opens the room at the
 * matched event.
 */
package com.syvonix.finochatmessage.detail.model

import android.annotation.SuppressLint
import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

/**
 * The Disposable returned by subscribe in setDate is kept so that a rebind disposes the earlier one.
 */
@SuppressLint("CheckResult")
class RoomSearchHolder(val view: View, val roomState: RoomState) : RecyclerView.ViewHolder(view) {


    private val mName: TextView = view.findViewById(R.id.name)
    private val mAvatar: ImageView = view.findViewById(R.id.avatar)
    private val mContent: TextView = view.findViewById(R.id.body)
    private val mDate: TextView = view.findViewById(R.id.date)
    private var mDateDisposable: Disposable? = null

    /**
     * When proxy_for is set, the avatar is loaded with Glide from its avatar_url, or from an empty
     * string if that is null. Otherwise it is loaded by the sender id.
     */
    private fun setAvatar(message: Message, senderId: String) {
        if (message.proxy_for == null) {
            ImageLoaders.userAvatarLoader().loadByUserId(mAvatar.context, senderId, mAvatar)
        } else {
            Glide.with(mAvatar.context)
                .load(message.proxy_for.avatar_url ?: "")
                .apply(ImageOptions.userAvatarOptions)
                .into(mAvatar)
        }
    }

    /**
     * Disposing first stops a late result for the earlier event from overwriting the date of a
     * recycled row.
     */
    private fun setDate(event: Event) {
        mDateDisposable?.dispose()
        mDateDisposable = Observable.fromCallable {
            summaryTsToString(
                mDate.context,
                event.originServerTs
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mDate.text = it
            }
    }

    /**
     * The proxy's display_name takes precedence over the sender's global display name.
     */
    private fun setName(message: Message, event: Event, roomState: RoomState) {
        val proxyFor = message.proxy_for
        val senderId = event.sender
        if (proxyFor != null) {
            mName?.setText(proxyFor.display_name)
        } else {
            mName?.setText(RemarkManager.globalDisplayName(senderId))
        }
    }

    fun onBind(event: Event, keyword: String) {
        val message = JsonUtils.toMessage(event.getContent())
        val senderId = event.sender
        setAvatar(message, senderId)
        setName(message, event, roomState)
        setDate(event)
        // The text is cleared first because the body is only set when content is present and the
        // body is not blank. Without this, a recycled row would keep the previous body.
        mContent.text = ""
        event.content?.let {
            val message = JsonUtils.toMessage(it)
            val body = message.dsbody()
            // The terms to colour come from the event's highlights list.
            val keywordList = event.highlights
            textHighlight(body, keywordList, mContent)
        }

        view.setOnClickListener {
            (itemView.context as Activity).hideSoftInput()
            RoomActivity.start(itemView.context, roomState.roomId, event.eventId,false)
        }

    }

    companion object {
        fun textHighlight(str: String, keyText: ArrayList<String>, textView: TextView) {
            // A blank body returns before touching the view; onBind clears the text
            // beforehand.
            if (str.isBlank()) return
            val style = SpannableStringBuilder(str)
            // Every match gets the same colour, taken from the theme attribute TP_color_normal.
            val textColor = textView.context.attrColor(R.attr.TP_color_normal)
            keyText.forEach {
                // Matching ignores case. The next search starts one past the current match, so
                // overlapping matches each get a span: for "aa" in "aaa", the spans are 0 to 2 and
                // 1 to 3.
                var index = str.indexOf(it, ignoreCase = true)
                if (index > -1) {
                    while (index > -1) {
                        val end = index + it.length
                        style.setSpan(
                            ForegroundColorSpan(textColor),
                            index,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        index = str.indexOf(it, index + 1, ignoreCase = true)
                    }
                }
            }
            // The text is assigned once, after all spans for all terms have been added.
            textView.text = style
        }
    }
}
