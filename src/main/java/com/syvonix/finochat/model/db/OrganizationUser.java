/*
 * Holds one organization member as a greenDAO row: its ids, name, type, room and app, with
 * topTime, rank and state kept as plain numbers. The checked and isFriend fields are transient, so
 * they never reach the database and start false on every newly built object. Because of that, a
 * picker's selection or the contact flag has to be set again after each load. The full constructor
 * covers only the stored fields, and the empty one with the setters lets a row be filled one field
 * at a time.
 */
package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

@Entity
public class OrganizationUser {
    /**
     * A null id on insert lets greenDAO assign the next row id. The same Long then names the row
     * for later updates and deletes.
     */
    @Id(autoincrement = true)
    private Long id;
    private String fcid;
    private String name;
    private long topTime;
    private String type;
    private String roomId;
    private String appId;
    /**
     * When OrganizationUserWrapper is built with byRank set, lists order by this value and it
     * skips computing a name spelling.
     */
    private long rank;
    private long state;
    /** Selection state in a picker list. */
    @Transient
    private boolean checked;
    /** Whether the user is a stored contact; set by the bot list. */
    @Transient
    private boolean isFriend;

    /**
     * Takes the nine stored fields only, so checked and isFriend stay false until their setters
     * are called.
     */
    public OrganizationUser(Long id, String fcid, String name, long topTime, String type, String roomId, String appId, long rank, long state) {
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

    public OrganizationUser() {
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

    public long getState() {
        return this.state;
    }

    public void setState(long state) {
        this.state = state;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getIsFriend() {
        return this.isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }
}
