/*
 * Sends one account data event of the user, of a given type, to the server through the
 * AccountDataApi of its RestClient base. The request is enqueued asynchronously, and a
 * RestAdapterCallback reports its result or failure to the caller's callback. The retry callback
 * given to it sends the same request again with the same arguments.
 */
package org.gallarel.androidsdk.rest.client;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.rest.api.AccountDataApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;

/**
 * Class used to set the account data of the user.
 */
public class AccountDataRestClient extends RestClient<AccountDataApi> {

    /**
     * {@inheritDoc}
     */
    public AccountDataRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, AccountDataApi.class, "", false);
    }

    /**
     * Sets an account data event of the user (such as m.direct).
     */
    public void setAccountData(final String userId, final String type, final Object params, final ApiCallback<Void> callback) {
        mApi.setAccountData(userId, type, params).enqueue(new RestAdapterCallback<Void>("setAccountData : " + type, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        // A fresh Call is built here, because a Retrofit Call can be executed only
                        // once.
                        setAccountData(userId, type, params, callback);
                    }
                }));
    }
}
