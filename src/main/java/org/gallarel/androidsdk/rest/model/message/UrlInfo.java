package org.gallarel.androidsdk.rest.model.message;

/**
 * The page of a link card.
 */
public class UrlInfo {
    // the action of the login invitation card
    public static final String ACTION_SWAN_NATIVE_LOGIN = "swan_native_login";

    public String title;

    public String url;

    public String domain;

    public String image;

    public String description;

    public String proto;

    public String source;

    public String action;
}
