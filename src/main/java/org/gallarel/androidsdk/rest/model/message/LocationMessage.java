package org.gallarel.androidsdk.rest.model.message;

/**
 * A place (m.location): its name, address and coordinates in info, and the geo: uri.
 */
public class LocationMessage extends Message {

    public LocationInfo info;

    public String geo_uri;

    public LocationMessage() {
        msgtype = MSGTYPE_LOCATION;
    }
}
