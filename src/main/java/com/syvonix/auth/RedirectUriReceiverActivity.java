/*
 * Subclasses the AppAuth redirect receiver activity without changing its behavior.
 */
package com.syvonix.auth;

public class RedirectUriReceiverActivity extends net.openid.appauth.RedirectUriReceiverActivity {
}
