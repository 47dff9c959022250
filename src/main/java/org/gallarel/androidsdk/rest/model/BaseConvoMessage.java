package org.gallarel.androidsdk.rest.model;

public class BaseConvoMessage extends org.gallarel.androidsdk.rest.model.message.Message {
}
