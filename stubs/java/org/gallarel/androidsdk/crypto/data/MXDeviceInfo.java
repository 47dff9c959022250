/*
 * Stand-in for the device description of the Matrix SDK crypto module (see MXCrypto): only the
 * id of this device.
 */
package org.gallarel.androidsdk.crypto.data;

public class MXDeviceInfo {
    public String deviceId;

    public MXDeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }
}
