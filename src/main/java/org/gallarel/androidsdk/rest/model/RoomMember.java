package org.gallarel.androidsdk.rest.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.MXDataHandler;

/**
 * A member of a room, from the content of its m.room.member state event.
 */
public class RoomMember {
    public static final String MEMBERSHIP_JOIN = "join";
    public static final String MEMBERSHIP_INVITE = "invite";
    public static final String MEMBERSHIP_LEAVE = "leave";
    public static final String MEMBERSHIP_BAN = "ban";

    public String displayname;

    @SerializedName("avatar_url")
    public String avatarUrl;

    public String membership;

    public String reason;

    // the state key of the member event
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the display name of the member, else the one of the user, else the user id
     */
    public String getName(MXDataHandler dataHandler) {
        if (!TextUtils.isEmpty(displayname)) {
            return displayname;
        }
        User user = dataHandler == null ? null : dataHandler.getUser(userId);
        if (user != null && !TextUtils.isEmpty(user.displayname)) {
            return user.displayname;
        }
        return userId;
    }
}
