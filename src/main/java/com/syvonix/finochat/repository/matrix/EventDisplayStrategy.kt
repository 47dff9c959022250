/*
 * Decides, per event, whether the chat timeline shows it, by implementing the SDK's
 * display-strategy hook. isDisplayableEvent first defers to the room event handler from
 * ServiceFactory, then applies room-level hides for dispatch customer-service rooms, then per-type
 * rules on message content. In Swan-licensed builds it reads the room's stored dispatch_filter
 * events through lastEndFilter, so everything at or before the newest END filter in a dispatch
 * room is hidden. The application context captured at first access feeds EventDisplay for the
 * types that are judged by their rendered text.
 */
package com.syvonix.finochat.repository.matrix

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.BaseConvoMessage
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.EventDisplay
import org.gallarel.androidsdk.util.Injection
import org.gallarel.androidsdk.util.JsonUtils

import kotlin.math.min

@SuppressLint("StaticFieldLeak")
object EventDisplayStrategy : Injection.IEventDisplayStrategy {

    /**
     * Taken from the session manager when the object is first accessed, then reused for every
     * EventDisplay built below.
     */
    private val mContext: Context

    private val TAG = EventDisplayStrategy::class.java.simpleName

    init {
        val serviceFactory = ServiceFactory.getInstance()
        mContext = serviceFactory.sessionManager.applicationContext
    }

    // Timestamp of the newest "END" dispatch filter in the room, if any
    private fun lastEndFilter(room: Room?): Long? {
        // Reads all stored messages of the room, keeps only dispatch_filter events and walks them
        // newest first, so the first END met is the latest one; a null room or store yields null.
        room?.store?.getRoomMessages(room.roomId)
            ?.asSequence()
            ?.filter { it.type == "m.modular.swan.dispatch_filter" }
            ?.let { list ->
                list.sortedByDescending { it.originServerTs }
                    .forEach {
                        // Filter events without content are skipped; the walk goes on to the next
                        // one.
                        val content = it.content ?: return@forEach
                        val obj = content.asJsonObject
                        val filter = obj["filter"].asString
                        val acceptRoomId = obj["acceptRoomId"]?.asString
                        if (filter == "END") {
                            // For filters END at 100, ACCEPT at 200 and END at 300, the walk
                            // visits 300 first and returns 300; with no END at all it falls
                            // through to null.
                            return it.originServerTs
                        }
                        Log.e(TAG, "eventId: " + it.eventId + ",timestamp: " + it.originServerTs + ", filter: $filter")
                    }
            }
        return null
    }

    private fun orderIdFilters(room: Room?): List<String> {
        room?.store?.getRoomMessages(room.roomId)
            ?.asSequence()
            ?.filter { it.type == "m.modular.swan.dispatch_filter" }
            ?.let { list ->
                val result = mutableListOf<String>()
                list.sortedByDescending { it.originServerTs }
                    .forEach {
                        val content = it.content ?: return@forEach
                        val obj = content.asJsonObject
                        val filter = obj["filter"].asString
                        val acceptRoomId = obj["acceptRoomId"]?.asString
                        val orderId = obj["orderId"]?.asString
                        if (filter == "END" && orderId != null) {
                            result.add(orderId)
                        }
                        Log.e(TAG, "eventId: " + it.eventId + ",timestamp: " + it.originServerTs + ", filter: $filter")
                    }
                return result
            }
        return emptyList()
    }

    // Pairs of (accept timestamp, end timestamp) built from the dispatch filters, newest first
    private fun timeFilters(room: Room?): List<Pair<Long, Long>> {
        room?.store?.getRoomMessages(room.roomId)
            ?.forEach { Log.e(TAG, it.toString()) }
        val filters = room?.store?.getRoomMessages(room.roomId)
            ?.asSequence()
            ?.filter { it.type == "m.modular.swan.dispatch_filter" }
            ?.let { list ->
                val accepts = mutableListOf<Long>()
                val ends = mutableListOf<Long>()
                list.sortedByDescending { it.originServerTs }
                    .forEach {
                        val content = it.content ?: return@forEach
                        val obj = content.asJsonObject
                        val filter = obj["filter"].asString
                        val acceptRoomId = obj["acceptRoomId"]?.asString
                        if (filter == "END") {
                            ends.add(it.originServerTs)
                        } else if (ends.isNotEmpty()) {
                            accepts.add(it.originServerTs)
                        }
                        Log.e(TAG, "eventId: " + it.eventId + ",timestamp: " + it.originServerTs + ", filter: $filter")
                    }
                return@let Pair(accepts, ends)
            }
        if (filters != null) {
            return mutableListOf<Pair<Long, Long>>().apply {
                (0 until min(filters.first.size, filters.second.size))
                    .filter {
                        filters.first[it] < filters.second[it]
                    }
                    .forEach {
                        add(Pair(filters.first[it], filters.second[it]))
                    }
                if (filters.second.size > filters.first.size) {
                    add(Pair(0L, filters.second[filters.first.size]))
                }
            }
        }
        return emptyList()
    }

    /**
     * Returns true to show the event; the checks run in a fixed order, the first one that decides
     * wins, and unknown or null types end at false.
     */
    override fun isDisplayableEvent(event: Event, roomState: RoomState): Boolean {
        val eventType = event.type
        val room = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.getRoom(roomState.roomId)
        val eventHandler = ServiceFactory.getInstance().chatRoomManager.getRoomEventHandler()
        val displayable: Boolean? = eventHandler?.isDisplayableEvent(event, roomState)
        // A non-null answer from the room event handler overrides every rule below, so that
        // handler can force any event in or out.
        if (displayable != null) return displayable
        // Room name, member and power-level notices are hidden outright in dispatch
        // customer-service rooms, and member notices also when the room's power levels set
        // hide_in_out_channel_notice; otherwise they fall through to the type rules.
        if (listOf(Event.EVENT_TYPE_STATE_ROOM_NAME, Event.EVENT_TYPE_STATE_ROOM_MEMBER, Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS).contains(eventType)
            && room != null) {
            when (room.roomTopicProperty?.custService?.type) {
                "dispatch" -> return false
            }
            if (room.state.powerLevels?.hide_in_out_channel_notice == true) {
                when (eventType) {
                    Event.EVENT_TYPE_STATE_ROOM_MEMBER -> return false
                }
            }
        }
        val feature = FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature()
        if (feature.isSwan()) {
            when (room?.let { it.roomTopicProperty }?.custService?.type) {
                "dispatch" -> {
                    val filter = lastEndFilter(room)
                    // Events at or before the newest END filter are hidden: with END at 500, an
                    // event stamped 500 is dropped and one stamped 501 goes on to the type checks.
                    if (filter != null && event.originServerTs <= filter) {
                        return false
                    }
                }
            }
        }
        if (eventType != null) {
            when (eventType) {
                Event.EVENT_TYPE_MESSAGE -> {
                    val message = JsonUtils.toMessage(event.content)
                    // Branches are tried top to bottom, so a reply or UI message is judged only by
                    // its own rule, even if its extra carries a compliance or visibility flag.
                    when {
                        message.msgtype == "fc.convo.reply" ->
                            return (message as BaseConvoMessage).hide != true
                        // Shown only for an inplace or replace display whose layout type is not
                        // assist; a missing layout gives null types and so hides the message.
                        message.msgtype == "fc.convo.ui" -> {
                            val obj = event.content.asJsonObject?.get("layout")?.asJsonObject
                            val type = obj?.get("type")?.asString
                            val displayType = obj?.get("display")?.asJsonObject?.get("type")?.asString
                            return !listOf("assist").contains(type) &&
                                    listOf("inplace", "replace").contains(displayType)
                        }
                        message.extra?.get("noticeType") == "COMPLIANCE" -> return false
                        // Visibility flags count as visible when absent or not a Boolean, so only
                        // an explicit false hides the message for the matching app type.
                        ServiceFactory.getInstance().getOptions().appType == AppType.RETAIL.value && !(message.extra?.get("retailVisible") as? Boolean ?: true) -> return false
                        ServiceFactory.getInstance().getOptions().appType == AppType.STAFF.value && !(message.extra?.get("staffVisible") as? Boolean ?: true) -> return false
                        else -> return !TextUtils.isEmpty(message.body)
                    }
                }
                Event.EVENT_TYPE_MESSAGE_ENCRYPTED,
                Event.EVENT_TYPE_MESSAGE_ENCRYPTION -> {
                    // Encrypted and encryption events count only when they have content fields and
                    // EventDisplay renders them to non-empty text.
                    val eventDisplay = EventDisplay(mContext, event, roomState)
                    return event.hasContentFields() && eventDisplay.textualDisplay.isNotEmpty()
                }
                Event.EVENT_TYPE_REDACTION,
                Event.EVENT_TYPE_CALL_INVITE,
                Event.EVENT_TYPE_CALL_ANSWER,
                Event.EVENT_TYPE_CALL_HANGUP,
                "m.room.ext.chatwith",
                "m.modular.swan.dispatch"-> {
                    // These types are always shown, whatever their content.
                    return true
                }
                Event.EVENT_TYPE_STATE_ROOM_NAME,
                Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS,
                Event.EVENT_TYPE_STATE_ROOM_MEMBER -> {
                    // State notices that reach this point are shown only if EventDisplay renders
                    // non-empty text for them.
                    val eventDisplay = EventDisplay(mContext, event, roomState)
                    return !TextUtils.isEmpty(eventDisplay.textualDisplay)
                }
            }
        }
        return false
    }

}
