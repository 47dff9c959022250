/*
 * Stand-in for the call signalling of the Matrix SDK (IMXCall, a device feature with WebRTC):
 * the app only names the type (ICallsManager.getActiveSingleCall) and its error reasons.
 */
package org.gallarel.androidsdk.call;

public interface IMXCall {
    String CALL_ERROR_USER_NOT_RESPONDING = "IMXCall.CALL_ERROR_USER_NOT_RESPONDING";

    String getCallId();

    String getRoomId();
}
