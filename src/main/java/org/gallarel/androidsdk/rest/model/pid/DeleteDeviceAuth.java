package org.gallarel.androidsdk.rest.model.pid;

/**
 * The authentication that deleting a device asks (user-interactive authentication).
 */
public class DeleteDeviceAuth {
    public String type;
    public String session;
    public String user;
    public String password;
}
