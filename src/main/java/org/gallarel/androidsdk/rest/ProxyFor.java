package org.gallarel.androidsdk.rest;

/**
 * The user a bot speaks for, in a message it sends (proxy_for).
 */
public class ProxyFor {
    public String user_id;
    public String display_name;
    public String avatar_url;
}
