/*
 * Reads and updates the profile of a user through ProfileApi. displayname fetches a User and hands
 * only its display name to the caller. The two updates each send a one-entry body, displayname or
 * avatar_url. Each request is enqueued with a RestAdapterCallback whose retry callback calls the
 * same public method again with the same arguments.
 */
package org.gallarel.androidsdk.rest.client;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.rest.api.ProfileApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to make requests to the profile API.
 */
public class ProfileRestClient extends RestClient<ProfileApi> {

    /**
     * {@inheritDoc}
     */
    public ProfileRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, ProfileApi.class, "", false);
    }

    /**
     * Gives the display name of a user.
     */
    public void displayname(final String userId, final ApiCallback<String> callback) {
        // The API answers with a User, so the request callback is typed User while the caller's
        // callback is typed String. The SimpleApiCallback in between converts a success and passes
        // failures to the caller unchanged.
        mApi.displayname(userId).enqueue(new RestAdapterCallback<User>("displayname : " + userId, null,
                new SimpleApiCallback<User>(callback) {
                    @Override
                    public void onSuccess(User user) {
                        // A null body gives the caller a null name rather than an exception.
                        callback.onSuccess(user == null ? null : user.displayname);
                    }
                }, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                displayname(userId, callback);
            }
        }));
    }

    public void updateDisplayname(final String userId, final String newName, final ApiCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        // The body holds only the displayname key; for example, newName Alice sends
        // {"displayname": "Alice"}.
        params.put("displayname", newName);
        mApi.displayname(userId, params).enqueue(new RestAdapterCallback<Void>("updateDisplayname : " + newName, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        updateDisplayname(userId, newName, callback);
                    }
                }));
    }

    public void updateAvatarUrl(final String userId, final String newUrl, final ApiCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("avatar_url", newUrl);
        mApi.avatarUrl(userId, params).enqueue(new RestAdapterCallback<Void>("updateAvatarUrl : " + newUrl, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        updateAvatarUrl(userId, newUrl, callback);
                    }
                }));
    }
}
