/*
 * Stored organization branch, one node of the organisation tree that BranchesList lists level by
 * level. Six fields are columns. url is @Transient, so the six-argument constructor greenDAO fills
 * does not take it, and a branch loaded from the database has a null url until setUrl is called.
 */
package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

@Entity
public class Organization {
    @Id
    private String id;
    private String name;
    private String type;
    private int rank;
    private String onclick;
    private String icon;
    // The link a branch opens when onclick is "href"; not stored.
    @Transient
    private String url;

    public Organization(String id, String name, String type, int rank, String onclick, String icon) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.rank = rank;
        this.onclick = onclick;
        this.icon = icon;
    }

    public Organization() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getOnclick() {
        return this.onclick;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Null for any branch read from the database, unless setUrl was called after loading.
     */
    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
