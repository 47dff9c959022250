/*
 * Stand-in for the cancellation of a room key request of the Matrix SDK crypto module (see
 * MXCrypto).
 */
package org.gallarel.androidsdk.crypto;

public class IncomingRoomKeyRequestCancellation extends IncomingRoomKeyRequest {
}
