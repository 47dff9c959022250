package org.gallarel.androidsdk.rest.model.pid;

/**
 * The body of DELETE /devices/{deviceId}.
 */
public class DeleteDeviceParams {
    public DeleteDeviceAuth auth;
}
