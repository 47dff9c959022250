/*
 * Registers and removes http pushers of the user, both through the single PushersApi set request.
 * The body of that request is built by the static pusher helper. addHttpPusher adds kind http and
 * the append flag to the body, while removeHttpPusher sends the same fields with a null kind. Both
 * requests are enqueued with a retry callback that repeats the call with the same arguments.
 */
package org.gallarel.androidsdk.rest.client;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.rest.api.PushersApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to add and remove the pushers of the user.
 */
public class PushersRestClient extends RestClient<PushersApi> {

    /**
     * {@inheritDoc}
     */
    public PushersRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, PushersApi.class, "", true);
    }

    /**
     * Builds the fields that adding and removing share: the pushkey and app id, the profile,
     * language and display fields, and a nested data map. The data map always holds url, plus
     * format event_id_only when withEventIdOnly is true and push_channel when pushChannel is not
     * null. For example, false and null give a data map holding only url. Other null arguments are
     * still put, as keys with null values.
     */
    private static Map<String, Object> pusher(String pushkey, String appId, String profileTag, String lang, String appDisplayName,
                                              String deviceDisplayName, String url, boolean withEventIdOnly, String pushChannel) {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        if (withEventIdOnly) {
            data.put("format", "event_id_only");
        }
        if (pushChannel != null) {
            data.put("push_channel", pushChannel);
        }
        Map<String, Object> pusher = new HashMap<>();
        pusher.put("pushkey", pushkey);
        pusher.put("app_id", appId);
        pusher.put("profile_tag", profileTag);
        pusher.put("lang", lang);
        pusher.put("app_display_name", appDisplayName);
        pusher.put("device_display_name", deviceDisplayName);
        pusher.put("data", data);
        return pusher;
    }

    /**
     * Adds an http pusher.
     *
     * @param append          false to remove the other pushers with this push key
     * @param withEventIdOnly true to be pushed the event ids only
     * @param pushChannel     the push service of the device
     */
    public void addHttpPusher(final String pushkey, final String appId, final String profileTag, final String lang,
                              final String appDisplayName, final String deviceDisplayName, final String url, final boolean append,
                              final boolean withEventIdOnly, final String pushChannel, final ApiCallback<Void> callback) {
        Map<String, Object> pusher = pusher(pushkey, appId, profileTag, lang, appDisplayName, deviceDisplayName, url, withEventIdOnly,
                pushChannel);
        // kind and append are added after the helper returns, since removal builds the same map
        // and then sets a different kind and no append.
        pusher.put("kind", "http");
        pusher.put("append", append);
        mApi.set(pusher).enqueue(new RestAdapterCallback<Void>("addHttpPusher", null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        addHttpPusher(pushkey, appId, profileTag, lang, appDisplayName, deviceDisplayName, url, append, withEventIdOnly,
                                pushChannel, callback);
                    }
                }));
    }

    /**
     * Removes an http pusher.
     */
    public void removeHttpPusher(final String pushkey, final String appId, final String profileTag, final String lang,
                                 final String appDisplayName, final String deviceDisplayName, final String url,
                                 final ApiCallback<Void> callback) {
        // withEventIdOnly false and a null pushChannel leave the data map with only the url.
        Map<String, Object> pusher = pusher(pushkey, appId, profileTag, lang, appDisplayName, deviceDisplayName, url, false, null);
        // a null kind removes the pusher
        pusher.put("kind", null);
        mApi.set(pusher).enqueue(new RestAdapterCallback<Void>("removeHttpPusher", null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        removeHttpPusher(pushkey, appId, profileTag, lang, appDisplayName, deviceDisplayName, url, callback);
                    }
                }));
    }
}
