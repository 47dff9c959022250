/*
 * Binds the shared frame around one chat message: the date header, avatar, sender name, bubble
 * background, read receipt, sending spinner, resend and cancel-upload icons, and the multi-select
 * checkbox. onBind runs it in order: date visibility from the previous row's timestamp, container
 * alignment, avatar and name, bubble and receipt, touch listeners, then status icons and selection
 * state. Subclasses plug in through isLoading, onItemClick, onContentTouch, onContentLongClick and
 * the bubble setters. bubbleColor and bubbleStrokeColor are filled during setMsgBubble and reused
 * later by blingbling, while doubleClick and onTouchUp carry state between the content listeners
 * of one holder.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.graphics.tint
import com.syvonix.finochat.components.text.chatTs2String
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.custom.BubbleShape
import com.syvonix.finochat.modules.custom.InterceptTouchRelativeLayout
import com.syvonix.finochat.modules.custom.bubbleDrawable
import com.syvonix.finochat.modules.custom.bubbleStateListDrawable
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.repository.matrix.isTextMessage
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.attrColor

import java.util.Collections
import java.util.Comparator

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.ProductMessage

@Keep
abstract class CommonInfoViewHolder(itemView: View) :
    BaseMessageViewHolder(itemView) {
    /**
     * SELECTED_ROW_LIMIT_COUNT caps multi-selection; MESSAGE_TIMESTAMP_SPAN is 3 minutes in
     * milliseconds, 180000.
     */
    companion object {
        private const val SELECTED_ROW_LIMIT_COUNT = 50
        private const val MESSAGE_TIMESTAMP_SPAN = 3 * 60 * 1000
    }

    /**
     * All views below are looked up once in init from the item layout; the nullable ones are
     * declared so that layouts lacking those ids still bind.
     */
    protected var date: TextView
    protected var avatar: ImageView
    protected var username: TextView?

    protected var msgContentView: View

    private var pbLoading: ProgressBar?

    private var readReceipt: TextView

    /**
     * View of resending
     */
    private var icResend: ImageView?
    /**
     * View for cancel upload
     */
    private var icCancelUpload: ImageView?

    private var cbSelect: CheckBox

    /**
     * Both colors stay 0 until initMsgBubbleColor runs from setMsgBubble.
     */
    protected var bubbleColor = 0
    protected var bubbleStrokeColor = 0
    /**
     * Pixel width of 0.3dp, computed in init for the current screen density.
     */
    protected var bubbleStrokeWidth: Int
    /**
     * Passed to bubbleStateListDrawable when the bubble background is built.
     */
    protected var showPressEffect = true

    /**
     * doubleClick is true between a first content click and either a second click or the run of
     * the pending single-click action.
     */
    protected var doubleClick = false
    /**
     * onTouchUp is false from ACTION_DOWN until a long click fires; it is returned on ACTION_UP,
     * so after a long click the release is consumed and no click follows.
     */
    protected var onTouchUp = true

    private var external: TextView? = null

    init {
        date = itemView.findViewById(R.id.msg_header_date)

        avatar = itemView.findViewById(R.id.avatar)
        username = itemView.findViewById(R.id.username)
        msgContentView = itemView.findViewById(R.id.msg_body)

        pbLoading = itemView.findViewById(R.id.pb_loading)

        readReceipt = itemView.findViewById(R.id.read_receipt)

        icResend = itemView.findViewById(R.id.ic_resend)
        icCancelUpload = itemView.findViewById(R.id.ic_cancel_upload)
        cbSelect = itemView.findViewById(R.id.cb_select)
        external = itemView.findViewById(R.id.external)
        bubbleStrokeWidth = itemView.context.dip(0.3f)
    }

    /**
     * Message types whose rows may be picked in multi-select mode; showMultiSelect also requires
     * this, so "m.webview", "m.swan.product" and "fc.applet" pass its own list but still end up
     * with a disabled checkbox.
     */
    private fun isSelectable(msgtype: String) = when (msgtype) {
        Message.MSGTYPE_FILE,
        Message.MSGTYPE_TEXT,
        "m.alert",
        Message.MSGTYPE_AUDIO,
        Message.MSGTYPE_EMOTE,
        Message.MSGTYPE_IMAGE,
        Message.MSGTYPE_VIDEO,
        "m.combine_forward",
        "m.url",
        "m.location" -> true
        else -> false
    }

    /**
     * The cancel icon shows only while media is uploading and the event cannot be resent; the
     * click sends R.id.cancel_upload to the item listener with the current adapter position.
     */
    private fun showCancelUpload(event: Event) {
        val session = ServiceFactory.getInstance().sessionManager
        val isUploadFile = event.isUploadingMedias(session.mediaCache)
        val canResend = event.canBeResent()
        icCancelUpload?.visibility = if (isUploadFile && !canResend) View.VISIBLE else View.GONE
        if (isUploadFile) {
            icCancelUpload?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mMessageItemListener?.onEventAction(
                        mAdapter,
                        event,
                        "",
                        R.id.cancel_upload,
                        adapterPosition
                    )
                }
            })
        }
    }

    /**
     * For the user's own event that is sending without a media upload the spinner always shows; in
     * every other case the subclass's isLoading decides, so an uploading image relies on its
     * subclass.
     */
    private fun showLoading(event: Event) {
        pbLoading?.apply {
            visibility = when {
                isSender(event) && event.isSending -> {
                    val session = ServiceFactory.getInstance().sessionManager
                    val isUploadingMedias =
                        event.isUploadingMedias(session.mediaCache)
                    if (!isUploadingMedias) View.VISIBLE else {
                        if (!isLoading()) View.GONE else View.VISIBLE
                    }
                }
                else -> if (!isLoading()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Rebuilds selection state on every bind because recycled holders keep the checkbox state and
     * click listener of their previous row.
     */
    private fun showMultiSelect(row: MessageRow, message: Message) {
        cbSelect.visibility = if (mAdapter.isSelectMode()) View.VISIBLE else View.GONE
        cbSelect.isEnabled = when (message.msgtype) {
            Message.MSGTYPE_FILE,
            Message.MSGTYPE_TEXT,
            "m.alert",
            Message.MSGTYPE_AUDIO,
            Message.MSGTYPE_EMOTE,
            Message.MSGTYPE_IMAGE,
            Message.MSGTYPE_VIDEO,
            "m.combine_forward",
            "m.url",
            "m.location",
            "m.webview",
            "m.swan.product",
            "fc.applet" -> !message.hasFlag(2) && isSelectable(
                message.msgtype
            )
            else -> false
        }
        (itemView as InterceptTouchRelativeLayout).interceptTouchEvent = mAdapter.isSelectMode()
        // setOnClickListener makes the view clickable, so leaving select mode must clear both the
        // listener and the flag.
        if (!mAdapter.isSelectMode()) {
            itemView.setOnClickListener(null)
            itemView.isClickable = false
        } else itemView.setOnClickListener {
            selectItem(row)
        }

        // Checked state comes from the adapter's selected-rows list, not from the recycled
        // checkbox.
        cbSelect.isChecked = mAdapter.getSelectedRows().contains(row)
    }

    /**
     * Only the row the adapter marks as mReadReceiptRow, and only once its event is sent, shows a
     * receipt; when the license lacks the read-status feature the method returns without touching
     * the view.
     */
    private fun showReadReceipt(row: MessageRow) {
        val instance = FinoChatSDKCoreClient.getInstance()
        val service = instance.finoLicenseService()
        if (!service.getFeature().isReadStatus()) {
            return
        }

        if (row !== mAdapter.mReadReceiptRow || !row.event.isSent) {
            readReceipt.visibility = View.GONE
            return
        }
        val roomState = row.roomState
        readReceipt.visibility = View.VISIBLE
        readReceipt.setTextColor(
            if (roomState.is_direct) {
                Color.parseColor("#4d030d1e")
            } else {
                mContext.attrColor(R.attr.TP_color_normal)
            }
        )

        // A direct room shows a fixed read label; group rooms count receipts instead.
        if (roomState.is_direct) {
            readReceipt.setText(R.string.read_receipt)
            return
        } else {
            val store = mSession.dataHandler.store
            val eventReceipts =
                store.getEventReceipts(roomState.roomId, row.event.eventId, false, true)
            // The sender and bots are removed from receipts, and bots from members, so "all read"
            // means joined members equal receipts plus the sender: with 5 joined members and 4
            // receipts it reads all read, with 2 receipts it shows the count 2.
            val receipts = eventReceipts.filter {
                it.userId != row.event.sender && !isBot(it.userId)
            }
            val room = store.getRoom(row.roomState.roomId)
            val joinedMembers = room.joinedMembers.filter { !isBot(it.userId) }
            readReceipt.text =
                if (joinedMembers.size == receipts.size + 1) {
                    mContext.getString(R.string.sdk_common_read_receipt_all_read)
                } else {
                    mContext.getString(R.string.read_receipt_format, receipts.size)
                }
            readReceipt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The receipt detail is opened only when someone other than the sender has
                    // read the message.
                    if (receipts.isNotEmpty()) {
                        mMessageItemListener!!.onReadReceiptClick(mUserId, roomState.roomId, row.event.eventId, row.event.sender)
                    }
                }
            })
        }
    }

    /**
     * The resend icon and its click, which sends R.id.resend_message to the item listener, follow
     * event.canBeResent.
     */
    private fun showResend(event: Event) {
        val canResend = event.canBeResent()
        icResend?.visibility = if (canResend) View.VISIBLE else View.GONE
        if (canResend) {
            icResend?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mMessageItemListener?.onEventAction(
                        mAdapter,
                        event,
                        "",
                        R.id.resend_message,
                        adapterPosition
                    )
                }
            })
        }
    }

    /**
     * Avatar clicks pass the proxy_for sender along; content clicks, touches and long clicks share
     * doubleClick, onTouchUp and the recorded touch point.
     */
    @SuppressLint("ClickableViewAccessibility")
    open fun addContentListener(row: MessageRow, roomMember: RoomMember, message: Message) {
        avatar.setOnClickListener {
            mMessageItemListener?.onAvatarClick(itemView, roomMember, message.proxy_for)
        }
        avatar.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                return mMessageItemListener?.onAvatarLongClick(itemView, roomMember) ?: false
            }
        })
        val contentView = msgContentView
        val click = object : Runnable {
            override fun run() {
                doubleClick = false
                onItemClick(row, message)
                mMessageItemListener?.onContentClick(mAdapter, this@CommonInfoViewHolder, contentView, row, adapterPosition)

            }
        }
        // For text, audio and product messages the single-click action is posted 300ms later and
        // cancelled by a second click, which fires onContentDoubleClick instead; other types run
        // the action at once, which clears doubleClick, so they never register a double click.
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (doubleClick) {
                    contentView.removeCallbacks(click)
                    doubleClick = false
                    mMessageItemListener?.onContentDoubleClick(contentView, row)
                } else {
                    doubleClick = true

                    // Text, audio and product messages wait 300ms so that a double click can be told apart
                    if (message.isTextMessage() ||
                        (message is AudioMessage || message is ProductMessage)
                    ) {
                        contentView.postDelayed(click, 300)
                    } else {
                        click.run()
                    }
                }
            }
        })

        // Holds the ACTION_DOWN position in view coordinates; the long-click handler shifts it by
        // the view's window location to get window coordinates.
        val point = PointF()
        contentView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // The subclass sees every touch event before the down or up handling below.
                onContentTouch(event.x.toInt(), event.y.toInt(), row)
                return when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        onTouchUp = false
                        point.set(event.x, event.y)
                        false
                    }
                    // Returning false leaves normal click handling in place; returning true after
                    // a long click stops the pending click.
                    MotionEvent.ACTION_UP -> onTouchUp
                    else -> false
                }
            }
        })
        contentView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                val location = IntArray(2)
                contentView.getLocationInWindow(location)
                point.offset(location[0].toFloat(), location[1].toFloat())
                // The subclass's onContentLongClick gets first claim; only if it returns false is
                // the item listener asked, with false when there is no listener.
                val result = if (!onContentLongClick(point.x.toInt(), point.y.toInt())) {
                    mMessageItemListener?.onContentLongClick(mAdapter, itemView, point, row, adapterPosition) ?: false
                } else {
                    true
                }
                onTouchUp = true
                return result
            }
        })
    }

    /**
     * Flashes the bubble to highlight colors: a fresh bubble drawable replaces the background and
     * its fill and stroke are animated; repeatCount 2 with REVERSE plays forward, back and forward
     * again over 3 seconds, then the saved background is restored.
     */
    fun blingbling() {
        val blingColor = Color.parseColor("#FFECCE")
        val blingStroke = Color.parseColor("#F5A623")
        val bg = msgContentView.background
        val drawable = bubbleDrawable(
            mContext,
            bubbleColor,
            bubbleStrokeColor,
            bubbleStrokeWidth,
            isSender
        )
        msgContentView.background = drawable
        val bubbleShape = drawable.shape as BubbleShape

        val evaluator = ArgbEvaluator()
        val animator =
            ValueAnimator.ofObject(object : TypeEvaluator<Pair<Int, Int>> {
                override fun evaluate(
                    fraction: Float,
                    startValue: Pair<Int, Int>, endValue: Pair<Int, Int>
                ): Pair<Int, Int> {
                    return (evaluator.evaluate(
                        fraction,
                        startValue.first,
                        endValue.first
                    ) as Int) to
                            (evaluator.evaluate(
                                fraction,
                                startValue.second,
                                endValue.second
                            ) as Int)
                }
            }, bubbleColor to bubbleStrokeColor, blingColor to blingStroke)


        animator.repeatCount = 2
        animator.repeatMode = ValueAnimator.REVERSE
        animator.duration = 1000L

        animator.addUpdateListener {
            val value = it.animatedValue as Pair<Int, Int>
            bubbleShape.solidColor = value.first
            bubbleShape.strokeColor = value.second
            drawable.invalidateSelf()
        }

        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator?) {
                msgContentView.background = bg
            }
        })

        animator.start()

    }

    /**
     * Picks host or guest fill and stroke colors from the theme according to the isSender
     * property.
     */
    protected open fun initMsgBubbleColor(row: MessageRow) {
        bubbleColor = mContext.attrColor(
            if (isSender) R.attr.Bubble_Host_solid_color else R.attr.Bubble_Guest_solid_color
        )

        bubbleStrokeColor = mContext.attrColor(
            if (isSender) R.attr.Bubble_Host_stroke_color else R.attr.Bubble_Guest_stroke_color
        )
    }

    /**
     * Screen width minus a reserved dp margin; full-width rows reserve 13 for resend, 27 while
     * sending, 48 in select mode and 10 more, so a sending row in select mode reserves 85dp, while
     * other rows reserve 150dp, or 182dp in select mode.
     */
    open fun maxContentWidth(row: MessageRow, msg: Message): Int {
        val fullWidth: Boolean = msg.fullwidth == true
        return (if (fullWidth) {
            var padding = 0
            // 重发按钮
            if (row.event.canBeResent()) padding += 13
            if (row.event.isSending) padding += 27
            //勾选
            if (mAdapter.isSelectMode()) padding += 48
            padding += 10
            padding
        } else {
            // 勾选
            val avatar = if (mAdapter.isSelectMode()) 32 else 0
            avatar + 150
        }).let {
            mContext.resources.displayMetrics.widthPixels - mContext.dip(it)
        }
    }

    /**
     * Runs after the base bind; each step below resets a view that a recycled holder may have
     * changed for another row.
     */
    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)

        val event = row.event
        val position = adapterPosition
        pbLoading?.indeterminateDrawable?.tint(
            mContext.attrColor(R.attr.TP_color_normal)
        )
        val eventTs = event.originServerTs
        //距上一条消息超过3分钟等情况下显示时间
        var lastEvent: Event? = null
        // The first row has no previous event, so lastTs is 0 and any positive timestamp above
        // 180000 shows the date.
        lastEvent = if (position > 0) {
            mAdapter.getItem(position - 1).event

        } else {
            null
        }
        val lastTs = lastEvent?.originServerTs ?: 0L

        // The date shows when this event is over 3 minutes after the previous one, when the last
        // row is over 3 minutes old, or after a redaction or chatwith event; for example 10:00:00
        // then 10:02:30 is 150000ms and hides it.
        if (eventTs - lastTs > MESSAGE_TIMESTAMP_SPAN
            || (eventTs > 0
                    && position == mAdapter.itemCount - 1
                    && System.currentTimeMillis() - eventTs > MESSAGE_TIMESTAMP_SPAN)
            || "m.room.redaction" == lastEvent?.type
            || "m.room.ext.chatwith" == lastEvent?.type
        ) {
            date.visibility = View.VISIBLE
            date.text = chatTs2String(mContext, eventTs)
        } else {
            date.visibility = View.GONE
        }

        val roomState = row.roomState
        avatar.visibility = View.VISIBLE
        username?.isVisible = true
        // Own messages drop end alignment with a 10dp end margin, others get a 10dp start margin;
        // the full-width branch below adjusts these again.
        val container = itemView.findViewById<LinearLayout>(R.id.msg_container)
        val containerParams = container.layoutParams as RelativeLayout.LayoutParams
        if (isSender(event)) {
            containerParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            containerParams.marginEnd = mContext.dip(10)
        } else {
            containerParams.marginStart = mContext.dip(10)
        }

        // Full-width rows hide avatar and name and skip the bubble background and read receipt
        // entirely.
        if (message.fullwidth == true) {
            avatar.visibility = View.GONE
            username?.isVisible = false
            external?.text = ""
            val container = itemView.findViewById<LinearLayout>(R.id.msg_container)
            val containerParams = container.layoutParams as RelativeLayout.LayoutParams
            if (isSender(event)) {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                containerParams.marginEnd = mContext.dip(8)
            } else {
                containerParams.marginStart = mContext.dip(8)
            }


        } else {

            val sender = event.sender
            setAvatar(message, sender)

            // The name is shown only for others' messages in group rooms, preferring the proxy_for
            // display name over the global remark name.
            if (isSender(event).not()) {
                if (roomState.is_direct) {
                    username?.visibility = View.GONE
                } else {
                    username?.text = if (message.proxy_for != null) {
                        message.proxy_for.display_name
                    } else {
                        RemarkManager.globalDisplayName(event.sender)
                    }
                    externalMark(external, event.sender)
                }

            }
            //设置气泡背景
            setMsgBubble(row, message)
            showReadReceipt(row)
        }
        // Listeners are attached only when the room state knows the sender as a member.
        roomState.getMember(event.sender)?.let {
            addContentListener(row, it, message)
        }

        showLoading(event)
        // Resend and cancel-upload apply only to the user's own events.
        if (isSender(event)) {
            showResend(event)
            showCancelUpload(event)
        }
        showMultiSelect(row, message)
    }

    /**
     * Toggles a row in multi-select mode; disabled checkboxes ignore the tap.
     */
    fun selectItem(row: MessageRow) {
        if (!cbSelect.isEnabled) return
        cbSelect.isChecked = !cbSelect.isChecked
        // The size is checked before adding, so with 50 rows already chosen a new check is
        // reverted and a toast names the limit.
        if (cbSelect.isChecked && mAdapter.getSelectedRows().size >= SELECTED_ROW_LIMIT_COUNT) {
            val toast = Toast.makeText(mContext, "最多勾选${SELECTED_ROW_LIMIT_COUNT}条消息", Toast.LENGTH_SHORT)
            toast.show()
            cbSelect.isChecked = false

            return
        }

        if (cbSelect.isChecked) {
            mAdapter.getSelectedRows().add(row)
        } else {
            mAdapter.getSelectedRows().remove(row)
        }

        val selectedRows = mAdapter.getSelectedRows()
        // Keeps the selected rows in list order rather than tap order by sorting on each row's
        // index in getAllRows.
        if (selectedRows.size > 1) {
            Collections.sort(selectedRows, object : Comparator<MessageRow> {
                override fun compare(row1: MessageRow, row2: MessageRow): Int {
                    val index1 = mAdapter.getAllRows().indexOf(row1)
                    val index2 = mAdapter.getAllRows().indexOf(row2)
                    return compareValues(index1, index2)
                }
            })
        }
        mMessageItemListener?.onSelectRowChanged(mAdapter.getSelectedRows())
    }

    /**
     * The last argument is true only for text, alert and audio message types.
     */
    protected open fun setBubbleStateListBackground(row: MessageRow, message: Message) {
        msgContentView.background = bubbleStateListDrawable(
            mContext,
            bubbleColor,
            bubbleStrokeColor,
            bubbleStrokeWidth,
            isSender,
            showPressEffect,
            message.msgtype == Message.MSGTYPE_TEXT || message.msgtype == "m.alert" || message.msgtype == Message.MSGTYPE_AUDIO
        )
    }

    /**
     * The colors must be set before the drawable is built, since it reads bubbleColor and
     * bubbleStrokeColor.
     */
    protected open fun setMsgBubble(row: MessageRow, message: Message) {
        initMsgBubbleColor(row)
        setBubbleStateListBackground(row, message)
    }

    /**
     * A non-empty proxy_for avatar URL loads through Glide with the user-avatar options; otherwise
     * the avatar is loaded by the sender's user id.
     */
    private fun setAvatar(message: Message, sender: String) {
        if (message.proxy_for != null && message.proxy_for.avatar_url.isNotEmpty()) {
            Glide.with(mContext)
                .load(message.proxy_for.avatar_url ?: "")
                .apply(ImageOptions.userAvatarOptions)
                .into(avatar)
        } else {
            ImageLoaders.userAvatarLoader().loadByUserId(mContext, sender, avatar)
        }
    }

    /**
     * Subclass hook consulted by showLoading; the default false hides the spinner unless a
     * non-upload send is in progress.
     */
    protected open fun isLoading(): Boolean {
        return false
    }

    /**
     * Subclass hook run by the single-click action before the item listener's onContentClick.
     */
    protected open fun onItemClick(row: MessageRow, message: Message) {

    }

    protected open fun onContentTouch(x: Int, y: Int, row: MessageRow) {

    }

    /**
     * Returning true claims the long click so the item listener is not called.
     */
    protected open fun onContentLongClick(x: Int, y: Int): Boolean {
        return false
    }
}
