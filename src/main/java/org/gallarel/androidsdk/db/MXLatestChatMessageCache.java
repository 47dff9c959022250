package org.gallarel.androidsdk.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps what the user was typing in each room (the draft) and when, per user.
 */
public class MXLatestChatMessageCache {
    private static final String PREFS_NAME = "MXLatestChatMessageCache_";
    private static final String TS_SUFFIX = "_ts";

    private final String mUserId;

    public MXLatestChatMessageCache(String userId) {
        mUserId = userId;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME + mUserId, Context.MODE_PRIVATE);
    }

    /**
     * @return the draft of a room, "" when there is none
     */
    public String getLatestText(Context context, String roomId) {
        return getPreferences(context).getString(roomId, "");
    }

    /**
     * @return when the draft of a room was last changed, null when there is none (the room list then orders the room by
     * its latest event)
     */
    public Long getLatestTextTs(Context context, String roomId) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.contains(roomId + TS_SUFFIX) ? preferences.getLong(roomId + TS_SUFFIX, 0L) : null;
    }

    /**
     * Keeps the draft of a room; an empty one is removed.
     */
    public void updateLatestMessage(Context context, String roomId, String message) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (message == null || message.isEmpty()) {
            editor.remove(roomId).remove(roomId + TS_SUFFIX);
        } else {
            editor.putString(roomId, message).putLong(roomId + TS_SUFFIX, System.currentTimeMillis());
        }
        editor.apply();
    }

    public void clearCache(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
