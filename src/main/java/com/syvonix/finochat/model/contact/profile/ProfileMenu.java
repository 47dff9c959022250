package com.syvonix.finochat.model.contact.profile;

/**
 * An action on a profile page: type "href" opens url, type "button" runs the in-app action named
 * by url (with baseUrl as its server).
 */
public class ProfileMenu {
    public String icon;
    public String name;
    public String type;
    public String url;
    public String baseUrl;
}
