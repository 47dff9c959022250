// Stand-in for JPush (cn.jiguang.sdk:jpush, cn.jpush.android.api.JPushInterface), which no registry serves.
// It answers as a device never registered with the push service: alias calls change nothing.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    private static final String TAG = "JPushInterface";

    public static void setAlias(Context context, int sequence, String alias) {
        Log.i(TAG, "setAlias " + sequence + ": not registered, alias not set");
    }

    public static void deleteAlias(Context context, int sequence) {
        Log.i(TAG, "deleteAlias " + sequence + ": not registered, no alias to delete");
    }
}
