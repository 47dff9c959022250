/*
 * Models a wallet transfer message, typed by its constructor, with the amount, symbol and
 * description in info.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * A wallet transfer (m.wallet.transfer).
 */
public class WalletTransferMessage extends Message {
    public static final String MSGTYPE_WALLET_TRANSFER = "m.wallet.transfer";

    public WalletInfo info;

    public WalletTransferMessage() {
        msgtype = MSGTYPE_WALLET_TRANSFER;
    }
}
