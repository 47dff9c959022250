/*
 * Keeps a two-level map from user id to device id to value, filled by setObject and returned as is
 * by getMap.
 */
package org.gallarel.androidsdk.crypto.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects by user id and device id, as a to-device message carries them.
 */
public class MXUsersDevicesMap<E> {
    private final Map<String, Map<String, E>> mMap = new HashMap<>();

    public void setObject(E object, String userId, String deviceId) {
        // A null value or a null id is ignored; a repeated user and device pair overwrites the
        // earlier value.
        if (object == null || userId == null || deviceId == null) {
            return;
        }
        Map<String, E> devices = mMap.get(userId);
        if (devices == null) {
            devices = new HashMap<>();
            mMap.put(userId, devices);
        }
        devices.put(deviceId, object);
    }

    public Map<String, Map<String, E>> getMap() {
        return mMap;
    }
}
