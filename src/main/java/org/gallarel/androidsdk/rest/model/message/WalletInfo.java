package org.gallarel.androidsdk.rest.model.message;

/**
 * The amount of a wallet transfer or red packet.
 */
public class WalletInfo {
    public String amount;

    public String symbol;

    public String description;
}
