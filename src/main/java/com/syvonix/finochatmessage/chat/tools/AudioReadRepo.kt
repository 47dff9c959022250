/*
 * Records which audio events have been played, keeping an LRU cache of up to 1024 event ids in
 * front of the EventExt database table. Only read results are cached, so an unread event is looked
 * up in the database on every call. Marking an event read fills the cache first, then writes the
 * row with insertOrReplace.
 */
package com.syvonix.finochatmessage.chat.tools

import androidx.collection.LruCache
import com.syvonix.finochat.model.db.EventExt
import com.syvonix.finochat.repository.DbService

object AudioReadRepo : IAudioReadRepo {

    private val eventExtDao = DbService.daoSession.eventExtDao

    private val readEvents = LruCache<String, Boolean>(1024)

    override fun isEventRead(eventId: String): Boolean {
        if (readEvents.get(eventId) == true) {
            return true
        }

        val isRead = eventExtDao.load(eventId)?.isRead == true
        if (isRead) {
            readEvents.put(eventId, true)
        }

        return isRead
    }

    override fun markEventRead(eventId: String) {
        readEvents.put(eventId, true)
        eventExtDao.insertOrReplace(EventExt(eventId, true))
    }

}
