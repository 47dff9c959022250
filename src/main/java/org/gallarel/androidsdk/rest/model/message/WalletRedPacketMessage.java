/*
 * Models a red packet message; the constructor sets its msgtype, and info carries the amount,
 * symbol and description.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * A wallet red packet (m.wallet.redpacket).
 */
public class WalletRedPacketMessage extends Message {
    public static final String MSGTYPE_WALLET_RED_PACKET = "m.wallet.redpacket";

    public WalletInfo info;

    public WalletRedPacketMessage() {
        msgtype = MSGTYPE_WALLET_RED_PACKET;
    }
}
