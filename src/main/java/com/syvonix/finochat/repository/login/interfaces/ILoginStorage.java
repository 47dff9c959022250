/*
 * getCredentialsList returns the whole list of configs at once. The other calls add, replace or
 * remove one config, or clear the whole list.
 */
package com.syvonix.finochat.repository.login.interfaces;

import java.util.ArrayList;

import org.gallarel.androidsdk.HomeServerConnectionConfig;

/**
 * The stored logins: one HomeServerConnectionConfig with its credentials per user.
 */
public interface ILoginStorage {

    ArrayList<HomeServerConnectionConfig> getCredentialsList();

    void addCredential(HomeServerConnectionConfig credential);

    void replaceCredentials(HomeServerConnectionConfig credential);

    void removeCredentials(HomeServerConnectionConfig credential);

    void clearCredentials();
}
