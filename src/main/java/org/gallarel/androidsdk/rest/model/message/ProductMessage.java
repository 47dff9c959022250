package org.gallarel.androidsdk.rest.model.message;

public class ProductMessage extends Message {
}
