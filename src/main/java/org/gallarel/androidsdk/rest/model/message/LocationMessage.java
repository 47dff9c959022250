package org.gallarel.androidsdk.rest.model.message;

public class LocationMessage extends Message {
    public LocationInfo info;
}
