package org.gallarel.androidsdk.rest.model.pid;

public class DeleteDeviceAuth {
}
