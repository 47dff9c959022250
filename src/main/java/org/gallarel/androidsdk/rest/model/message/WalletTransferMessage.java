package org.gallarel.androidsdk.rest.model.message;

public class WalletTransferMessage extends Message {
}
