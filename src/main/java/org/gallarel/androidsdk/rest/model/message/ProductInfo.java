package org.gallarel.androidsdk.rest.model.message;

/**
 * A product of a product card.
 */
public class ProductInfo {
    public String code;

    public String name;

    public String rate;

    // the page the card opens
    public String url;
}
