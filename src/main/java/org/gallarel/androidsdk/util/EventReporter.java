/*
 * Detects gaps in the depth numbers of a list of events and reports each gap to the server.
 * checkMissEvent walks the events in order, ignores depth 0, and compares each depth with the last
 * nonzero one. For a jump above one it passes the missing range to reportMissEvent, which sends it
 * through the injected session's events API client and only logs the outcome.
 */
package org.gallarel.androidsdk.util;

import java.util.Arrays;
import java.util.List;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;

public class EventReporter {
    private static final String TAG = "EventReporter";

    public static void checkMissEvent(List<Event> events) {
        Log.d(TAG, "checkMissEvent start:");

        // Zero means no depth has been seen yet, so the first event with a nonzero depth only
        // seeds this value.
        int previousDepth = 0;
        for (Event event : events) {
            if (event.depth == 0) {
                // 没有 depth 的消息不参与检查
                continue;
            } else {
                if (previousDepth == 0) {
                    // 第一条消息
                    previousDepth = event.depth;
                    continue;
                } else {
                    // 第N条消息
                    if (event.depth - previousDepth > 1) {
                        // 消息有丢
                        int[] missEvents;
                        // For example, previous 5 and current 7 give {6}, while previous 5 and
                        // current 9 give {6, 8}, the inclusive range of missing depths.
                        if (event.depth - previousDepth == 2) {
                            // 只丢一条
                            missEvents = new int[]{previousDepth + 1};
                        } else {
                            // 丢多条
                            missEvents = new int[]{previousDepth + 1, event.depth - 1};
                        }
                        Log.e(TAG, "checkMissEvent error:" + Arrays.toString(missEvents));

                        // 上报到服务器
                        reportMissEvent(missEvents);
                    }
                    // Updated after every nonzero event, even one that repeats or goes backward;
                    // those cases are never reported, because only a jump above one counts.
                    previousDepth = event.depth;
                }
            }
        }

        Log.d(TAG, "checkMissEvent end");
    }

    /**
     * 上报
     *
     * @param missEvents 丢消息的范围：只丢一条时为 {depth}，丢多条时为 {起始 depth, 结束 depth}
     */
    private static void reportMissEvent(int[] missEvents) {
        MXSession session = Injection.get(MXSession.class);
        // Without an injected session, the gap is logged but not reported.
        if (session == null) {
            return;
        }
        // Each callback only logs, so checkMissEvent moves on without waiting for the result.
        session.getEventsApiClient().reportMissEvent(missEvents, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                Log.d(TAG, "report success");
            }

            @Override
            public void onNetworkError(Exception e) {
                Log.e(TAG, "report error", e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Log.e(TAG, "report error" + e.error);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Log.e(TAG, "report error", e);
            }
        });
    }
}
