package com.syvonix.finochat.model.contact;

/**
 * A user found when adding friends: the user id and display name.
 */
public class FriendAdding {
    private String fcid;
    private String name;

    public FriendAdding(String fcid, String name) {
        this.fcid = fcid;
        this.name = name;
    }

    public String getFcid() {
        return fcid;
    }

    public String getName() {
        return name;
    }
}
