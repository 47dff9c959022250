/*
 * Stand-in for a room key request of the Matrix SDK crypto module (see MXCrypto): the stand-in
 * never receives one.
 */
package org.gallarel.androidsdk.crypto;

public class IncomingRoomKeyRequest {
    public String mUserId;

    public String mDeviceId;

    public String mRequestId;
}
