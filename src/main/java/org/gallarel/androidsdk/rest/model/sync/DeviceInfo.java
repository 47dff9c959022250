package org.gallarel.androidsdk.rest.model.sync;

public class DeviceInfo {
}
