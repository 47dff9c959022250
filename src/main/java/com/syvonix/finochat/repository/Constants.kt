/*
 * Holds shared SDK constants plus two values computed when the object first initializes: the room
 * avatar cache path and the sync filter JSON. That initialization reads ServiceFactory's session
 * context, so it must be ready before FILTER_REQUEST_EVENTS or the directory values are first
 * read. const values are inlined and do not trigger it.
 */
package com.syvonix.finochat.repository

import com.syvonix.finochat.services.ServiceFactory
import com.google.gson.Gson
import java.io.File
import java.util.Arrays

object Constants {
    const val DB_NAME = "finochatsdk_db"
    const val POWER_LEVEL_ADMIN = 100
    const val POWER_LEVEL_ORDINARY_MEMBER = 0
    /**
     * 300 seconds in milliseconds (300000); the line below is 180 seconds (180000).
     */
    const val MSG_RE_EDIT_OVERTIME = 300 * 1000L
    const val MSG_REDACT_OVERTIME = 180 * 1000L
    //method rest/sync filter types
    @JvmField
    var FILTER_REQUEST_EVENTS: String? = null

    // the @ member id mean everyone
    const val AT_ALL_ID = "@all"

    private val SDK_DIRECTORY_HOME: String = ServiceFactory.getInstance().sessionManager.context.cacheDir.absolutePath
    val SDK_DIRECTORY_ROOM_AVATAR: String = SDK_DIRECTORY_HOME + File.separator + "RoomAvatar"

    init {
        //need to keep events show in the room
        val eventTypes = Arrays.asList(
                "m.room.message",
                "m.room.member",
                "m.room.power_levels",
                "m.room.name",
                "m.room.avatar",
                "m.room.topic",
                "m.room.redaction",
                "m.room.ext.chatwith",
                //encrypted rooms
                "m.room.encrypted",
                "m.room.encryption",
                "m.room.history_visibility",
                "m.call.answer",
                "m.call.invite",
                "m.call.candidates",
                "m.call.hangup",
                "m.room.create",
                "m.modular.video",
                "m.modular.swan.dispatch",
                "m.modular.swan.dispatch_filter"
        )
        val filterRequestEventsMap: MutableMap<String, Any> = HashMap()
        filterRequestEventsMap["types"] = eventTypes
        // Produces {"types":["m.room.message", ...]} in list order; the field's own initializer
        // runs before this block, so it stays null until here.
        FILTER_REQUEST_EVENTS = Gson().toJson(filterRequestEventsMap)
    }
}
