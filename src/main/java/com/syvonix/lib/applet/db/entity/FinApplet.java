/*
 * A greenDAO entity for one row of the used-applets table, keyed by applet id.
 * AppletManager.onAppletStarted builds one from the running applet's info and the current time,
 * then writes it with insertOrReplace, so starting the same applet again overwrites its row
 * instead of adding another. getUsedApplets loads every row and sorts by timeLastUsed, newest
 * first, and removeUsedApplet deletes a row by id.
 */
package com.syvonix.lib.applet.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * An applet the runtime has started (the used-applets list), newest by timeLastUsed.
 */
@Entity
public class FinApplet {
    /**
     * The applet id is the primary key, which is what lets insertOrReplace replace the earlier row
     * of the same applet.
     */
    @Id
    private String id;
    private String name;
    private String icon;
    private String type;
    private String description;
    private String version;
    /**
     * 0 when the applet's info carries no sequence.
     */
    private int sequence;
    /**
     * Milliseconds from System.currentTimeMillis at the moment the applet's page started.
     */
    private long timeLastUsed;

    public FinApplet(String id, String name, String icon, String type, String description, String version, int sequence, long timeLastUsed) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.type = type;
        this.description = description;
        this.version = version;
        this.sequence = sequence;
        this.timeLastUsed = timeLastUsed;
    }

    public FinApplet() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getTimeLastUsed() {
        return timeLastUsed;
    }

    public void setTimeLastUsed(long timeLastUsed) {
        this.timeLastUsed = timeLastUsed;
    }
}
