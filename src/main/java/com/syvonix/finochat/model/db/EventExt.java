/*
 * Stored flag recording whether an event has been read, keyed by event id.
 */
package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class EventExt {
    /**
     * As the primary key, the event id allows at most one row per event.
     */
    @Id
    private String eventId;
    private boolean isRead;

    public EventExt(String eventId, boolean isRead) {
        this.eventId = eventId;
        this.isRead = isRead;
    }

    public EventExt() {
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public boolean getIsRead() {
        return this.isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
