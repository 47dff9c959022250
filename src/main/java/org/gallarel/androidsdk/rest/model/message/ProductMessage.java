/*
 * Models a product card message; the constructor sets the product msgtype, and info names the
 * product.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * A product card (m.swan.product).
 */
public class ProductMessage extends Message {
    public static final String MSGTYPE_PRODUCT = "m.swan.product";

    public ProductInfo info;

    public ProductMessage() {
        msgtype = MSGTYPE_PRODUCT;
    }
}
