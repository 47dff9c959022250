package org.gallarel.androidsdk.rest.model.sync;

import java.util.List;

/**
 * The devices of the user.
 */
public class DevicesListResponse {
    public List<DeviceInfo> devices;
}
