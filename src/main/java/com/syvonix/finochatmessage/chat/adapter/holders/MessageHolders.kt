/*
 * Maps each message row to a signed integer view type and builds the matching view holder for it,
 * so it serves as the type table for a RecyclerView adapter. getViewType first asks the optional
 * RoomEventHandler, then falls back to the event type and msgtype, and encodes direction in the
 * sign: positive for outgoing, negative for incoming. getHolder reverses that encoding and looks
 * up the layout and factory registered through registerContentType, falling back to a plain text
 * holder. Registrations should be made before holders are requested. The convo id cache makes
 * every distinct "fc.convo.ui" event its own view type, while all of them share one registration.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.repository.matrix.MessageFlag
import com.syvonix.finochat.sdk.RoomEventHandler
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils
import kotlin.math.abs

@Keep
class MessageHolders {

    /**
     * All row types are positive so the sign can carry direction; the magnitude is the key used
     * for registration and lookup.
     */
    companion object {
        const val ROW_TYPE_IMAGE = 1
        const val ROW_TYPE_NOTICE = 2
        const val ROW_TYPE_EMOTE = 3
        const val ROW_TYPE_FILE = 4
        const val ROW_TYPE_VIDEO = 5
        const val ROW_TYPE_AUDIO = 6
        const val ROW_TYPE_URL = 7
        const val ROW_TYPE_TEXT = 8
        const val ROW_TYPE_LOCATION = 9
        const val ROW_TYPE_WEBVIEW = 10
        const val ROW_TYPE_TANGRAM = 11
        const val ROW_TYPE_INVESTMENT_COLLECTION = 12
        const val ROW_TYPE_LIST = 13
        const val ROW_TYPE_PRODUCT = 14
        const val ROW_TYPE_APPLET = 15
        const val ROW_TYPE_WALLET_TRANSFER = 16
        const val ROW_TYPE_WALLET_RED_PACKET = 17
        const val ROW_TYPE_CALL = 18
        const val ROW_TYPE_SWAN_LOCAL_DISPATCH = 19
        const val ROW_TYPE_BUSINESS_CARD = 20
        const val ROW_TYPE_DIVIDER = 21
        const val ROW_TYPE_COMBINE_FORWARD = 22
        const val ROW_TYPE_IMAGE_TEXT = 23
        const val ROW_TYPE_TEXTCARD = 24
        const val ROW_TYPE_AUDIO_OTHER = 25
        const val ROW_HINT_MESSAGE_AND_CONFIRM = 26

        /**
         * Base for per-event convo types: the first cached event id maps to 1000, the second to
         * 1001, and so on; getHolder folds all of them back to this single registration key.
         */
        const val ROW_TYPE_CONVO_UI = 1000
    }

    /**
     * Keyed by unsigned content type; getHolder looks up abs(viewType), with convo types collapsed
     * to ROW_TYPE_CONVO_UI.
     */
    private val customContentTypes = SparseArray<HolderConfig>()

    /**
     * The index of an event id here is its offset above ROW_TYPE_CONVO_UI; entries are only ever
     * appended, so an id keeps the same type for the life of this object.
     */
    private val convoCachedEventIds: ArrayList<String> = arrayListOf()

    /**
     * Negative types are rejected because the sign is reserved for direction. Zero is accepted,
     * and registering the same type again replaces the earlier config. Returns this, so calls can
     * be chained.
     */
    fun registerContentType(
            contentType: Int, layout: Int,
            holder: (View) -> BaseMessageViewHolder
    ): MessageHolders {

        if (contentType < 0) {
            throw IllegalArgumentException("Unavailable content type")
        } else {
            customContentTypes.put(
                    contentType,
                    HolderConfig(layout, holder)
            )

            return this
        }
    }

    private fun isConvoUI(i: Int): Boolean = i >= ROW_TYPE_CONVO_UI

    private fun getConvoUIMessageType(eventId: String): Int {
        // Linear search, so the cost grows with the number of distinct convo events seen.
        val index = convoCachedEventIds.indexOf(eventId)
        return if (index >= 0) {
            ROW_TYPE_CONVO_UI + index
        } else {
            convoCachedEventIds.add(eventId)
            // After the append, lastIndex is the new id's position; for example, a third new id
            // gets 1000 + 2 = 1002.
            ROW_TYPE_CONVO_UI + convoCachedEventIds.lastIndex
        }
    }

    fun getViewType(
            item: MessageRow,
            isOutgoing: Boolean,
            handler: RoomEventHandler?
    ): Int {
        val event: Event = item.event
        val type: String? = event.type

        // A positive handler result overrides all built-in mapping but still gets the sign for
        // direction; null, zero or a negative result falls through to the mapping below.
        val vt = handler?.getMessageViewType(item.event, item.roomState)
        if (vt != null && vt > 0) {
            return if (isOutgoing) vt else -vt
        }

        // Any failure while reading the flag, such as non-object content or a non-numeric "flag",
        // yields null instead of throwing.
        val flag = try {
            event.content.asJsonObject.takeIf { it.has("flag") }
                ?.let { it.get("flag").asInt }
        } catch (e: Exception) {
            null
        }
        val hasHiddenFlag = MessageFlag.hasFlag(
            flag,
            2
        )
        var viewType = when(type) {
            Event.EVENT_TYPE_STATE_HISTORY_VISIBILITY,
            Event.EVENT_TYPE_STATE_ROOM_MEMBER,
            Event.EVENT_TYPE_STATE_ROOM_CREATE,
            Event.EVENT_TYPE_STATE_ROOM_THIRD_PARTY_INVITE,
            Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS,
            Event.EVENT_TYPE_STATE_ROOM_NAME,
            Event.EVENT_TYPE_STATE_ROOM_ENCRYPTION,
            Event.EVENT_TYPE_STATE_ROOM_TOPIC,
            Event.EVENT_TYPE_REDACTION,
            "m.modular.video"-> {
                ROW_TYPE_NOTICE
            }
            Event.EVENT_TYPE_MESSAGE -> {
                // Media flagged as hidden is shown with the file row
                when (JsonUtils.getMessageMsgType(event.content)) {
                    Message.MSGTYPE_TEXT,
                    "m.alert" -> ROW_TYPE_TEXT
                    Message.MSGTYPE_EMOTE -> ROW_TYPE_EMOTE
                    Message.MSGTYPE_NOTICE -> ROW_TYPE_NOTICE
                    Message.MSGTYPE_FILE -> ROW_TYPE_FILE
                    "m.url" -> ROW_TYPE_URL
                    "m.webview" -> ROW_TYPE_WEBVIEW
                    "fc.tangram" -> ROW_TYPE_TANGRAM
                    "fc.investmentCollection" -> ROW_TYPE_INVESTMENT_COLLECTION
                    Message.MSGTYPE_IMAGE -> if(hasHiddenFlag) ROW_TYPE_FILE else ROW_TYPE_IMAGE
                    "fc.applet" -> ROW_TYPE_APPLET
                    Message.MSGTYPE_VIDEO -> if(hasHiddenFlag) ROW_TYPE_FILE else ROW_TYPE_VIDEO
                    Message.MSGTYPE_AUDIO -> if(hasHiddenFlag) {
                        ROW_TYPE_FILE
                    } else {
                        // The non-null assertion throws if there is no current session; the
                        // sender's own audio uses a different row type from audio sent by others.
                        if (event.sender == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                            ROW_TYPE_AUDIO
                        else
                            ROW_TYPE_AUDIO_OTHER
                    }
                    Message.MSGTYPE_LOCATION -> ROW_TYPE_LOCATION
                    "m.swan.product" -> ROW_TYPE_PRODUCT
                    "m.list" -> ROW_TYPE_LIST
                    "m.wallet.transfer" -> ROW_TYPE_WALLET_TRANSFER
                    "m.wallet.redpacket" -> ROW_TYPE_WALLET_RED_PACKET
                    "fc.convo.ui" -> getConvoUIMessageType(event.eventId)
                    "m.businesscard" -> ROW_TYPE_BUSINESS_CARD
                    "m.divider" -> ROW_TYPE_DIVIDER
                    "m.combine_forward" -> ROW_TYPE_COMBINE_FORWARD
                    "m.image_text" -> ROW_TYPE_IMAGE_TEXT
                    "m.textcard" -> ROW_TYPE_TEXTCARD
                    else -> ROW_TYPE_TEXT
                }
            }
            "m.modular.swan.dispatch" -> {
                ROW_TYPE_SWAN_LOCAL_DISPATCH
            }
            Event.EVENT_TYPE_CALL_ANSWER,
            Event.EVENT_TYPE_CALL_INVITE,
            Event.EVENT_TYPE_CALL_HANGUP -> ROW_TYPE_CALL
            "m.room.ext.chatwith" ->{
                ROW_HINT_MESSAGE_AND_CONFIRM
            }
            else -> ROW_TYPE_TEXT
        }

        // Incoming rows are negated; for example, an incoming image gives -1 and an outgoing one
        // gives 1.
        if (!isOutgoing) viewType = -viewType

        return viewType
    }

    fun getHolder(parent: ViewGroup, i: Int): BaseMessageViewHolder {
        // Example: -1003 gives vt 1003 and incoming, the lookup key becomes 1000, and 1003 itself
        // is passed on as the view type.
        val vt = abs(i)
        val isOutgoing = i > 0
        val viewType = if (isConvoUI(vt)) ROW_TYPE_CONVO_UI else vt
        var holderConfig = customContentTypes[viewType]
        return if (holderConfig != null) {
            getHolder(parent, holderConfig.layout, holderConfig.holder, vt, isOutgoing)
        } else {
            // Unregistered types fall back to the text layout and are then wrapped as
            // ROW_TYPE_TEXT, whatever their original value.
            holderConfig = HolderConfig(R.layout.fc_item_msg_text_opt) { view: View ->
                TextViewHolder(
                    view
                )
            }
            getHolder(parent, holderConfig.layout, holderConfig.holder, ROW_TYPE_TEXT, isOutgoing)
        }
    }

    private fun getHolder(group: ViewGroup, layout: Int, creator: (View) -> BaseMessageViewHolder, viewType: Int, isOutgoing: Boolean): BaseMessageViewHolder {
        val inflater = LayoutInflater.from(group.context)
        val view: View
        // These four types inflate their layout directly, without the direction-specific frame
        // that wraps every other type.
        when (viewType) {
            ROW_TYPE_NOTICE,
            ROW_TYPE_DIVIDER,
            ROW_TYPE_WEBVIEW,
            ROW_TYPE_LIST -> {
                view = inflater.inflate(layout, group, false)
            }
            else -> {
                // Every other type is placed inside a shared frame chosen by direction, and its
                // own layout becomes the body inside msg_container.
                view = inflater.inflate(if (isOutgoing) R.layout.item_msg_common_info_outcome else R.layout.item_msg_common_info_income, group, false)

                val container = view.findViewById<LinearLayout>(R.id.msg_container)
                val body = inflater.inflate(layout, container, false).apply {
                    id = R.id.msg_body
                }

                // The body gets the fixed id msg_body; an outgoing body goes after the container's
                // existing children and an incoming one before them, which mirrors the layout for
                // each side.
                container.addView(body, if (isOutgoing) container.childCount else 0)
            }
        }
        return creator(view)
    }

    /**
     * Throws ClassCastException if the holder was not built by getHolder as a
     * BaseMessageViewHolder.
     */
    fun bind(holder: RecyclerView.ViewHolder, item: MessageRow, message: Message) {
        (holder as BaseMessageViewHolder).onBind(item, message)
    }

    /**
     * Pairs a layout resource with the factory that wraps the inflated view.
     */
    private class HolderConfig(var layout: Int, var holder: (View) -> BaseMessageViewHolder)
}
