package org.gallarel.androidsdk.rest.model.message;

public class UrlInfo {
    public String title;
    public String url;
    public String domain;
    public String image;
    public String description;
    public String proto;
    public String source;
    public String action;
}
