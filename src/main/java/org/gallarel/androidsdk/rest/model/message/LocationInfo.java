package org.gallarel.androidsdk.rest.model.message;

/**
 * The place of a location message.
 */
public class LocationInfo {
    public String name;

    public String address;

    public double latitude;

    public double longitude;
}
