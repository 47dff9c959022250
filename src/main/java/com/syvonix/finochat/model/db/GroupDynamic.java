package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class GroupDynamic {
    @Id
    private String id;
    private String name;
    private String type;

    public GroupDynamic(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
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
}
