/*
 * Reads all push rules of the user, and adds, replaces or deletes one rule identified by its kind
 * and rule id, through PushRulesApi. Each request is asynchronous, with a RestAdapterCallback that
 * reports to the caller and whose retry callback repeats the same call with the same arguments.
 */
package org.gallarel.androidsdk.rest.client;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.rest.api.PushRulesApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;
import org.gallarel.androidsdk.rest.model.bingrules.PushRulesResponse;

import java.util.Map;

/**
 * Class used to read and change the push rules of the user.
 */
public class PushRulesRestClient extends RestClient<PushRulesApi> {

    /**
     * {@inheritDoc}
     */
    public PushRulesRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, PushRulesApi.class, "", false);
    }

    public void getAllRules(final ApiCallback<PushRulesResponse> callback) {
        mApi.getAllRules().enqueue(new RestAdapterCallback<PushRulesResponse>("getAllRules", null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        getAllRules(callback);
                    }
                }));
    }

    /**
     * Adds or replaces a global rule.
     *
     * @param kind "override", "room", ...
     */
    public void addRule(final String kind, final String ruleId, final Map<String, Object> rule, final ApiCallback<Void> callback) {
        // The rule map is sent as the request body exactly as given; nothing here checks it
        // against the kind.
        mApi.addRule(kind, ruleId, rule).enqueue(new RestAdapterCallback<Void>("addRule : " + ruleId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        addRule(kind, ruleId, rule, callback);
                    }
                }));
    }

    public void deleteRule(final String kind, final String ruleId, final ApiCallback<Void> callback) {
        // Only the kind and id address the rule, so the same pair used in addRule reaches the same
        // rule.
        mApi.deleteRule(kind, ruleId).enqueue(new RestAdapterCallback<Void>("deleteRule : " + ruleId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        deleteRule(kind, ruleId, callback);
                    }
                }));
    }
}
