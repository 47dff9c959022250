/*
 * Keeps one statistics event as a greenDAO row until it is turned into a Stat or an Event for
 * sending. The key is the event's own string id, set by the caller, not generated. params is a map
 * of mixed values with no column type of its own, so MapConverter keeps it in one text column.
 */
package com.syvonix.finochat.model.db;

import java.util.Map;

import com.syvonix.finochat.model.statistics.Event;
import com.syvonix.finochat.model.statistics.Stat;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Convert;

@Entity
public class StatisticsEvent {
    @Id
    private String id;
    private String event_type;
    private String event_name;
    /**
     * A primitive long, so an event built with the empty constructor has timestamp 0 until it is
     * set.
     */
    private long timestamp;
    private String session_id;
    @Convert(converter = MapConverter.class, columnType = String.class)
    private Map<String, Object> params;

    public StatisticsEvent(String id, String event_type, String event_name, long timestamp, String session_id, Map<String, Object> params) {
        this.id = id;
        this.event_type = event_type;
        this.event_name = event_name;
        this.timestamp = timestamp;
        this.session_id = session_id;
        this.params = params;
    }

    public StatisticsEvent() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEvent_type() {
        return this.event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getEvent_name() {
        return this.event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSession_id() {
        return this.session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Builds a Stat from the event name, timestamp and params only. id, event_type and session_id
     * are not carried over.
     */
    public Stat toStat() {
        return new Stat(event_name, timestamp, params);
    }

    /**
     * Passes all six stored fields to Event, in the order they are declared here.
     */
    public Event toEvent() {
        return new Event(id, event_type, event_name, timestamp, session_id, params);
    }
}
