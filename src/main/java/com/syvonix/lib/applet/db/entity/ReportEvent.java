/*
 * A greenDAO entity for one queued APM event. The event name and timestamp are kept as their own
 * columns beside the whole event serialized as JSON in content.
 */
package com.syvonix.lib.applet.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * An APM event waiting to be reported: its name, its time and the whole event as JSON (see
 * toReportEvent and toEvent).
 */
@Entity
public class ReportEvent {
    /**
     * A boxed Long with autoincrement, so a row built with a null id gets its key from the
     * database when it is inserted.
     */
    @Id(autoincrement = true)
    private Long id;
    private String eventName;
    private long timestamp;
    private String content;

    public ReportEvent(Long id, String eventName, long timestamp, String content) {
        this.id = id;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.content = content;
    }

    public ReportEvent() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventName() {
        return this.eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
