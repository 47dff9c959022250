package org.gallarel.androidsdk.rest.client;

public class LoginRestClient {
}
