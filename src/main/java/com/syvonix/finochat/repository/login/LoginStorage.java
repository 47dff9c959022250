/*
 * Persists a list of home server connection configs as one JSON array under a single preferences
 * key. Each change reads the whole list with getCredentialsList, edits it in memory and writes the
 * JSON back. Entries are matched by their credentials' userId. Gson has a Uri adapter registered,
 * so Uri fields in the configs are converted through it in both directions.
 */
package com.syvonix.finochat.repository.login;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.finochat.components.utils.gson.UriInOut;
import com.syvonix.finochat.repository.login.interfaces.ILoginStorage;
import com.syvonix.finochat.utils.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.gallarel.androidsdk.HomeServerConnectionConfig;

public class LoginStorage implements ILoginStorage {
    private static final String LOG_TAG = "LoginStorage";

    private static final String PREFS_MODULE_LOGIN = "PREFS_MODULE_LOGIN";
    private static final String PREFS_KEY_CONNECTION_CONFIG = "KEY_CONNECTION_CONFIG";

    private Context mContext;
    private Gson mGson;

    public LoginStorage(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained by this
        // object.
        mContext = context.getApplicationContext();
        mGson = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriInOut())
                .create();
    }

    /**
     * Configs that are null or have no credentials are ignored. There is no duplicate check:
     * adding the same user twice stores two entries.
     */
    @Override
    public void addCredential(HomeServerConnectionConfig credential) {
        if (credential != null && credential.getCredentials() != null) {
            ArrayList<HomeServerConnectionConfig> credentials = getCredentialsList();
            credentials.add(credential);

            String json = mGson.toJson(credentials);
            PrefsUtils.putString(mContext,
                                 PREFS_MODULE_LOGIN,
                                 PREFS_KEY_CONNECTION_CONFIG,
                                 json);
        }
    }

    /**
     * Removes the key itself, so getCredentialsList then returns an empty list.
     */
    @Override
    public void clearCredentials() {
        PrefsUtils.remove(mContext, PREFS_MODULE_LOGIN, PREFS_KEY_CONNECTION_CONFIG);
    }

    /**
     * Drops every stored entry whose userId equals the given one, not just the first. Preferences
     * are rewritten only when at least one entry matched.
     */
    @Override
    public void removeCredentials(HomeServerConnectionConfig credential) {
        if (credential != null && credential.getCredentials() != null) {
            final ArrayList<HomeServerConnectionConfig> credentials = getCredentialsList();
            final ArrayList<HomeServerConnectionConfig> results = new ArrayList<>();
            final String userId = credential.getCredentials().userId;

            boolean hasChange = false;

            for (HomeServerConnectionConfig storedCredential : credentials) {
                if (TextUtils.equals(storedCredential.getCredentials().userId, userId)) {
                    hasChange = true;
                } else {
                    results.add(storedCredential);
                }
            }

            if (hasChange) {
                String json = mGson.toJson(results);
                PrefsUtils.putString(mContext,
                                     PREFS_MODULE_LOGIN,
                                     PREFS_KEY_CONNECTION_CONFIG,
                                     json);
            }
        }
    }

    /**
     * Replaces the first entry with the same userId in place and drops later entries with that
     * userId, so [A1, B, A2] with A3 becomes [A3, B]. If no entry matches, nothing is added or
     * written.
     */
    @Override
    public void replaceCredentials(HomeServerConnectionConfig credential) {
        if (credential != null && credential.getCredentials() != null) {
            final ArrayList<HomeServerConnectionConfig> credentials = getCredentialsList();
            final ArrayList<HomeServerConnectionConfig> results = new ArrayList<>();
            final String userId = credential.getCredentials().userId;

            boolean hasChange = false;
            boolean hasReplace = false;

            for (HomeServerConnectionConfig storedCredential : credentials) {
                if (TextUtils.equals(storedCredential.getCredentials().userId, userId)) {
                    if (!hasReplace) {
                        results.add(credential);
                        hasReplace = true;
                        hasChange = true;
                    }
                } else {
                    results.add(storedCredential);
                }
            }

            if (hasChange) {
                String json = mGson.toJson(results);
                PrefsUtils.putString(mContext,
                                     PREFS_MODULE_LOGIN,
                                     PREFS_KEY_CONNECTION_CONFIG,
                                     json);
            }
        }
    }

    /**
     * Returns a new list on each call; a missing or empty stored string gives an empty list rather
     * than null.
     */
    @Override
    public ArrayList<HomeServerConnectionConfig> getCredentialsList() {
        String json = PrefsUtils.getString(mContext,
                                           PREFS_MODULE_LOGIN,
                                           PREFS_KEY_CONNECTION_CONFIG,
                                           null);

        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        } else {
            // The TypeToken keeps the generic element type, so Gson builds
            // HomeServerConnectionConfig objects instead of maps.
            return mGson.fromJson(json, new TypeToken<ArrayList<HomeServerConnectionConfig>>(){}.getType());
        }
    }
}
