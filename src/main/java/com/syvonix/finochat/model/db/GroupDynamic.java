package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A server-defined group of the contacts page. onclick says what a tap does ("fold", "window" or
 * "href" to url); icon is the avatar url; submenu is an optional link shown on the row.
 */
@Entity
public class GroupDynamic {
    @Id
    private String id;
    private String name;
    private String type;
    private String icon;
    private String onclick;
    private String url;
    @Convert(converter = SubmenuConverter.class, columnType = String.class)
    private Submenu submenu;

    public GroupDynamic(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public GroupDynamic(String id, String name, String type, String icon, String onclick, String url, Submenu submenu) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.icon = icon;
        this.onclick = onclick;
        this.url = url;
        this.submenu = submenu;
    }

    public GroupDynamic() {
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

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOnclick() {
        return this.onclick;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Submenu getSubmenu() {
        return this.submenu;
    }

    public void setSubmenu(Submenu submenu) {
        this.submenu = submenu;
    }

    /**
     * A link shown on the group's row: its name and the page it opens.
     */
    public static class Submenu {
        public String name;
        public String url;
    }
}
