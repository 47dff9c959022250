package org.gallarel.androidsdk.rest.model.message;

public class InvestmentCollectionMessage extends Message {
}
