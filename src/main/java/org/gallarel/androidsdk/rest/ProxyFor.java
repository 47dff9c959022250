package org.gallarel.androidsdk.rest;

public class ProxyFor {
    public String user_id;
    public String display_name;
    public String avatar_url;
}
