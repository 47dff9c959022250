package org.gallarel.androidsdk.rest.model;

/**
 * A user: the profile, and the presence.
 */
public class User {
    public String user_id;
    public String displayname;
    public String avatar_url;
    public String presence;
    // the status the user shows (JSON text), given with the presence
    public String ext_status_msg;

    // online on PC or on a phone, the two presence values the app shows as online
    public boolean isActive() {
        return "online".equals(presence) || "mobile_online".equals(presence);
    }
}
