/*
 * Keeps the session user's own profile in step with the server. The constructor takes the user id
 * from the data handler and copies the display name, avatar and presence from a stored user. Each
 * update method sends the change first; only on success does it set the local field, store and
 * commit this object, and pass the success on, so a failed request leaves the local copy as it
 * was.
 */
package org.gallarel.androidsdk.data;

import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.User;

/**
 * The user of the session, who can change their own profile.
 */
public class MyUser extends User {
    /**
     * Marked transient, so it is skipped when the user is serialized; it supplies the user id, the
     * profile client and the store.
     */
    private final transient MXDataHandler mDataHandler;

    public MyUser(MXDataHandler dataHandler, User user) {
        mDataHandler = dataHandler;
        // The id comes from the handler even when a user is given, so a null user yields a profile
        // holding only the id.
        user_id = dataHandler.getUserId();
        if (user != null) {
            displayname = user.displayname;
            avatar_url = user.avatar_url;
            presence = user.presence;
        }
    }

    public void updateDisplayName(final String displayName, ApiCallback<Void> callback) {
        mDataHandler.getProfileRestClient().updateDisplayname(user_id, displayName, new SimpleApiCallback<Void>(callback) {
            @Override
            public void onSuccess(Void info) {
                // Set only after the server accepted the name, so the stored user holds confirmed
                // values.
                displayname = displayName;
                mDataHandler.getStore().storeUser(MyUser.this);
                mDataHandler.getStore().commit();
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        });
    }

    public void updateAvatarUrl(final String avatarUrl, ApiCallback<Void> callback) {
        mDataHandler.getProfileRestClient().updateAvatarUrl(user_id, avatarUrl, new SimpleApiCallback<Void>(callback) {
            @Override
            public void onSuccess(Void info) {
                // As with the display name, the field changes only after the server accepted the
                // new avatar.
                avatar_url = avatarUrl;
                mDataHandler.getStore().storeUser(MyUser.this);
                mDataHandler.getStore().commit();
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        });
    }
}
