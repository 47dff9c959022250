/*
 * Models an investment portfolio card message; the constructor sets that card's msgtype, and info
 * holds the card's data.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * An investment portfolio card (fc.investmentCollection).
 */
public class InvestmentCollectionMessage extends Message {
    public static final String MSGTYPE_INVESTMENT_COLLECTION = "fc.investmentCollection";

    public InvestmentCollectionInfo info;

    public InvestmentCollectionMessage() {
        msgtype = MSGTYPE_INVESTMENT_COLLECTION;
    }
}
