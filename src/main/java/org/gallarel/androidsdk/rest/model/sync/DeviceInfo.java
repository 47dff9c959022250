package org.gallarel.androidsdk.rest.model.sync;

/**
 * A device of the user (GET /devices).
 */
public class DeviceInfo {
    public String user_id;
    public String device_id;
    public String display_name;
    public String last_seen_ip;
    public long last_seen_ts;
}
