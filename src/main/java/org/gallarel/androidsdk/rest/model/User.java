package org.gallarel.androidsdk.rest.model;

public class User {
    public String user_id;
    public String displayname;
    public String avatar_url;
}
