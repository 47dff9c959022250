/*
 * Keeps a cached copy of the user's push rules, fetched through PushRulesRestClient, and uses it
 * to read and change whether a room notifies every message or only mentions. loadRules replaces
 * the cache and then tells each registered listener. isRoomNotificationsDisabled reads only that
 * cache, so it answers false until a load has succeeded. updateRoomNotificationState sends an add
 * or delete of the room and override rules keyed by the room id, then reloads the rules before
 * telling its listener of success, so the cache already matches the server when the listener runs.
 */
package org.gallarel.androidsdk.util;

import android.text.TextUtils;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.client.PushRulesRestClient;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.bingrules.BingRule;
import org.gallarel.androidsdk.rest.model.bingrules.PushRulesResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The push rules of the user, as far as the rooms' notifications go: a room rule with the id of a
 * room that does not notify mutes the room, but for the mentions.
 */
public class BingRulesManager {
    private static final String LOG_TAG = "BingRulesManager";

    /**
     * The kinds passed to addRule and deleteRule; a room's rule of either kind carries the room id
     * as its rule id, which is how findRule matches them.
     */
    private static final String RULE_KIND_OVERRIDE = "override";
    private static final String RULE_KIND_ROOM = "room";

    /**
     * The two states updateRoomNotificationState can set; ALL_MESSAGES works by removing rules,
     * MENTIONS_ONLY by adding one.
     */
    public enum RoomNotificationState {
        ALL_MESSAGES,
        MENTIONS_ONLY
    }

    /**
     * Told when the rules have been loaded again.
     */
    public interface onBingRulesUpdateListener {
        void onBingRulesUpdate();
    }

    /**
     * Told how a change of the rules went.
     */
    public interface onBingRuleUpdateListener {
        void onBingRuleUpdateSuccess();

        void onBingRuleUpdateFailure(String errorMessage);
    }

    private final PushRulesRestClient mApiClient;

    /**
     * Null until the first successful load, and each successful load replaces it whole; every read
     * below treats a null value or a null global set as having no rules.
     */
    private PushRulesResponse mRules;

    private final List<onBingRulesUpdateListener> mBingRulesUpdateListeners = new ArrayList<>();

    public BingRulesManager(MXSession session) {
        // All requests of this class go through this one client, built from the session's
        // homeserver config.
        mApiClient = new PushRulesRestClient(session.getHomeServerConfig());
    }

    public void addBingRulesUpdateListener(onBingRulesUpdateListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told once per load.
        if (listener != null && !mBingRulesUpdateListeners.contains(listener)) {
            mBingRulesUpdateListeners.add(listener);
        }
    }

    public void removeBingRulesUpdateListener(onBingRulesUpdateListener listener) {
        mBingRulesUpdateListeners.remove(listener);
    }

    /**
     * Loads the rules from the server.
     *
     * @param callback told when they are loaded (may be null)
     */
    public void loadRules(final ApiCallback<Void> callback) {
        mApiClient.getAllRules(new ApiCallback<PushRulesResponse>() {
            @Override
            public void onSuccess(PushRulesResponse info) {
                mRules = info;
                // Iterates over a copy, so a listener may add or remove listeners from inside its
                // callback without a ConcurrentModificationException. A listener that throws is
                // logged and the rest still run, and the caller's callback is told only after all
                // of them.
                for (onBingRulesUpdateListener listener : new ArrayList<>(mBingRulesUpdateListeners)) {
                    try {
                        listener.onBingRulesUpdate();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onBingRulesUpdate failed " + e.getMessage(), e);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                if (callback != null) {
                    callback.onNetworkError(e);
                }
            }

            @Override
            public void onMatrixError(MatrixError e) {
                if (callback != null) {
                    callback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                if (callback != null) {
                    callback.onUnexpectedError(e);
                }
            }
        });
    }

    private static BingRule findRule(List<BingRule> rules, String ruleId) {
        if (rules != null) {
            for (BingRule rule : rules) {
                // Returns the first rule whose id equals ruleId; a null list or no match gives
                // null.
                if (TextUtils.equals(rule.ruleId, ruleId)) {
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * @return true when a rule keeps the room from notifying its messages
     */
    public boolean isRoomNotificationsDisabled(String roomId) {
        if (mRules == null || mRules.global == null || roomId == null) {
            return false;
        }
        BingRule roomRule = findRule(mRules.global.room, roomId);
        BingRule overrideRule = findRule(mRules.global.override, roomId);
        // Either kind muting the room counts: a room whose room rule notifies but whose override
        // rule does not still reports disabled.
        return (roomRule != null && roomRule.shouldNotNotify()) || (overrideRule != null && overrideRule.shouldNotNotify());
    }

    /**
     * Makes a room notify all its messages, or the mentions only.
     */
    public void updateRoomNotificationState(final String roomId, RoomNotificationState state,
                                            final onBingRuleUpdateListener listener) {
        final ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                // A successful change is followed by a reload so mRules reflects it. A failure of
                // that reload goes to the listener as a failure of the whole update, although the
                // server already holds the change.
                loadRules(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void info) {
                        if (listener != null) {
                            listener.onBingRuleUpdateSuccess();
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        onError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        onError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        onError(e.getLocalizedMessage());
                    }
                });
            }

            // Only the localized message is passed on, so the listener gets no error object;
            // nothing is told when the listener is null.
            private void onError(String message) {
                if (listener != null) {
                    listener.onBingRuleUpdateFailure(message);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e.getLocalizedMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(e.getLocalizedMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e.getLocalizedMessage());
            }
        };

        // Adds a room rule whose only action is BingRule.ACTION_DONT_NOTIFY. This branch does not
        // read the cache, so it can run before any load.
        if (state == RoomNotificationState.MENTIONS_ONLY) {
            Map<String, Object> rule = new HashMap<>();
            rule.put("actions", Arrays.asList(BingRule.ACTION_DONT_NOTIFY));
            mApiClient.addRule(RULE_KIND_ROOM, roomId, rule, callback);
        } else if (mRules != null && mRules.global != null && findRule(mRules.global.override, roomId) != null) {
            // Read from the cache before the delete is sent, because the nested callback runs
            // later.
            final boolean hasRoomRule = findRule(mRules.global.room, roomId) != null;
            // a failure goes to the callback as it is
            mApiClient.deleteRule(RULE_KIND_OVERRIDE, roomId, new SimpleApiCallback<Void>(callback) {
                @Override
                public void onSuccess(Void info) {
                    // Both kinds are removed in turn, override first and room second, with each
                    // result reaching the same callback. For example, a room with both rules makes
                    // two delete requests, and the reload runs once, after the second.
                    if (hasRoomRule) {
                        mApiClient.deleteRule(RULE_KIND_ROOM, roomId, callback);
                    } else {
                        callback.onSuccess(null);
                    }
                }
            });
        } else if (mRules != null && mRules.global != null && findRule(mRules.global.room, roomId) != null) {
            // Only a room rule exists, so a single delete is enough.
            mApiClient.deleteRule(RULE_KIND_ROOM, roomId, callback);
        } else {
            // no rule of the room: it notifies all its messages already
            callback.onSuccess(null);
        }
    }
}
