/*
 * Stored row for a user of another organization, kept with its room, app, top time, rank and
 * state. getWrapper copies it into an OrganizationUser, so the same person can be listed among
 * organization users.
 */
package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class ExternalUser {
    /**
     * autoincrement makes this an AUTOINCREMENT key, so inserting a row with a null id lets SQLite
     * assign a new one.
     */
    @Id(autoincrement = true)
    private Long id;
    private String fcid;
    private String name;
    private long topTime;
    private String type;
    private String roomId;
    private String appId;
    private long rank;
    private int state;

    public ExternalUser(Long id, String fcid, String name, long topTime, String type, String roomId, String appId, long rank, int state) {
        this.id = id;
        this.fcid = fcid;
        this.name = name;
        this.topTime = topTime;
        this.type = type;
        this.roomId = roomId;
        this.appId = appId;
        this.rank = rank;
        this.state = state;
    }

    public ExternalUser() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFcid() {
        return this.fcid;
    }

    public void setFcid(String fcid) {
        this.fcid = fcid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTopTime() {
        return this.topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getRank() {
        return this.rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The same person as a row of the organization list. */
    public OrganizationUser getWrapper() {
        // Each call builds a new object with a null id rather than this row's id; every other
        // field is passed through in the same order as this class's own constructor.
        return new OrganizationUser(null, fcid, name, topTime, type, roomId, appId, rank, state);
    }
}
