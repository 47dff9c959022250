/*
 * A conversation header with an avatar, a date and a title. Every constructor inflates the same
 * layout and binds the three views, so the setters work whichever constructor was used. The date
 * and title setters return the header for chaining, while setting the image also makes the avatar
 * visible and hands loading to the shared chat image loader.
 */
package com.syvonix.finochatmessage.chat.convoui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochatmessage.R

class ConvoHeader : RelativeLayout {

    /**
     * Assigned in init, which every constructor calls, so no setter sees it unset.
     */
    private lateinit var mAvatar: ImageView
    private lateinit var mDate: TextView
    private lateinit var mTitle: TextView

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.view_convo_notice_header, this)

        mAvatar = findViewById<View>(R.id.convo_notice_header_avatar) as ImageView
        mDate = findViewById<View>(R.id.convo_notice_date) as TextView
        mTitle = findViewById<View>(R.id.convo_notice_header_title) as TextView
    }

    fun setImage(url: String) {
        // The avatar is made visible before loading so the image has somewhere to appear.
        mAvatar.visibility = View.VISIBLE
        ImageLoaders.chatMsgLoader().loadChatPreviewImage(mAvatar.context, url, null, mAvatar)
    }

    fun setDate(date: String): ConvoHeader {
        mDate.text = date
        return this
    }

    fun setTitle(title: String): ConvoHeader {
        mTitle.text = title
        return this
    }
}
