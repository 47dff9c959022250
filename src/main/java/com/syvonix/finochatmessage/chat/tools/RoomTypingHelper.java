/*
 * Throttles the user's outgoing typing notifications for one room and shows other members' typing
 * state in the activity title. The first key press sends typing=true with a 20 s server timeout
 * and arms a 10 s timer; later presses only refresh `mLastTypingDate`. When the timer fires, it
 * clears itself and re-enters `handleTypingNotification`, with true only if `mLastTypingDate` is
 * non-zero. A successful send resets that field, so it is non-zero only if keys were pressed since
 * then; continued typing renews the notification, and idleness sends typing=false. The state is
 * shared between the caller's thread and the `Timer` thread, and both the sending and display
 * paths do nothing in group rooms unless group typing is enabled in the app config.
 */
package com.syvonix.finochatmessage.chat.tools;

import android.app.Activity;
import android.text.TextUtils;

import com.syvonix.finochat.sdk.FinoChatOption;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.Log;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.chat.ui.RoomActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.RoomMember;

public class RoomTypingHelper {
    private static final String LOG_TAG = "RoomTypingHelper";
    // timer to refresh the typing event
    private Timer mTypingTimer = null;
    private TimerTask mTypingTimerTask;

    /**
     * Also the fixed delay of the renewal timer.
     */
    private static final int TYPING_TIMEOUT_MS = 10000;

    // remember the last time a typing notification was sent
    // to avoid sending one every key press
    private long mLastTypingDate = 0;

    private RoomActivity mRoomActivity;
    private Room mRoom;
    private MXSession mSession;
    /**
     * The options are read once, when the helper is created.
     */
    private FinoChatOption option = ServiceFactory.getInstance().getOptions();

    public RoomTypingHelper(RoomActivity roomActivity, Room room, MXSession session) {
        mRoomActivity = roomActivity;
        mRoom = room;
        mSession = session;
    }

    /**
     * Stop typing
     */
    public void cancelTypingNotification() {
        if (null != mTypingTimerTask) {
            mTypingTimerTask.cancel();
            mTypingTimerTask = null;
        }

        if (null != mTypingTimer) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }

        // A stop is sent only while a press is still pending; after a successful send the field is
        // zero, so no stop notification goes out.
        if (0 != mLastTypingDate) {
            mLastTypingDate = 0;
            // -1 is sent as the timeout, as on every non-renewing path.
            mRoom.sendTypingNotification(false, -1, new SimpleApiCallback<Void>((Activity) null) {
            });
        }
    }

    /**
     * Manage the typing timer
     *
     * @param typing true if the user is typing
     */
    public void handleTypingNotification(boolean typing) {
        // Direct rooms always proceed; group rooms proceed only when group typing is enabled in
        // the app config.
        if (!mRoom.getState().is_direct && !option.appConfig.chat.groupTyping) return;

        int timeout = -1;

        if (typing) {
            // if there is a typing event, there is a timer to avoid sending a one notification every key presses
            if (null != mTypingTimer) {
                long curTime = System.currentTimeMillis();
                // This only records the press; the running timer reads the value when it fires.
                mLastTypingDate = System.currentTimeMillis();
                return;
            }

            int delaySendTyping = TYPING_TIMEOUT_MS;

            // check if there is no pending typing notification
            if (0 != mLastTypingDate) {
                // Example: if the last press was 3 s ago, delta is 3000, which is under 10000, so
                // the result is 7000 and typing is announced again; at 10 s or more it becomes 0
                // and typing=false is sent. Only whether the value is positive matters, because
                // the timer delay below is fixed.
                long delta = System.currentTimeMillis() - mLastTypingDate;

                if (delta < TYPING_TIMEOUT_MS) {
                    delaySendTyping = (int) (TYPING_TIMEOUT_MS - delta);
                } else {
                    delaySendTyping = 0;
                }
            } else {
                mLastTypingDate = System.currentTimeMillis();
            }

            // still within the timeout: announce typing and check again when the timer fires
            if (delaySendTyping > 0) {
                // The server timeout is twice the 10 s renewal period.
                timeout = 20000;

                // prepare a timer to avoid sending to many typing notifications
                mTypingTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task and the launch block below lock on the same string constant, so
                        // clearing and arming the timer do not interleave.
                        synchronized (LOG_TAG) {
                            if (null != mTypingTimerTask) {
                                mTypingTimerTask.cancel();
                            }
                            mTypingTimerTask = null;

                            if (null != mTypingTimer) {
                                mTypingTimer.cancel();
                            }
                            mTypingTimer = null;

                            // Non-zero means a key was pressed since the last successful send, so
                            // typing is renewed; otherwise typing=false is sent.
                            handleTypingNotification((0 != mLastTypingDate));
                        }
                    }
                };

                // launch the timer
                try {
                    synchronized (LOG_TAG) {
                        mTypingTimer = new java.util.Timer();
                        // `java.util.Timer` runs the task on its own thread, so the re-entrant
                        // call and its network request happen off the UI thread.
                        mTypingTimer.schedule(mTypingTimerTask, 10000);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "fails to launch typing timer " + e.getLocalizedMessage());
                }
            } else {
                // Too long since the last press: instead of renewing, a stop is sent with the -1
                // timeout.
                typing = false;
            }
        } else {
            if (null != mTypingTimerTask) {
                mTypingTimerTask.cancel();
                mTypingTimerTask = null;
            }

            if (null != mTypingTimer) {
                mTypingTimer.cancel();
                mTypingTimer = null;
            }

            // Clearing the timestamp means a later press starts a fresh cycle.
            mLastTypingDate = 0;
        }

        // The timeout is 20000 only on the renewing path, and -1 otherwise.
        mRoom.sendTypingNotification(typing, timeout, new SimpleApiCallback<Void>((Activity) null) {
            @Override
            public void onNetworkError(Exception e) {
                // After a network error the timer is dropped but `mLastTypingDate` is kept, so the
                // next key press measures its delta from the unconfirmed press.
                if (null != mTypingTimerTask) {
                    mTypingTimerTask.cancel();
                    mTypingTimerTask = null;
                }

                if (null != mTypingTimer) {
                    mTypingTimer.cancel();
                    mTypingTimer = null;
                }
            }

            @Override
            public void onSuccess(Void info) {
                // After a successful send, only new key presses set the timestamp again and keep
                // the timer renewing.
                mLastTypingDate = 0;
            }
        });
    }

    /**
     * Display a typing notification to the application main screen
     */
    public void onRoomTyping() {
        // sanity check
        if (!mRoom.getState().is_direct && !option.appConfig.chat.groupTyping) return;

        String typingMessage = null;

        List<String> typingUsers = mRoom.getTypingUsers();

        // get the names of the users who are typing. The oneself userID is removed.
        if ((null != typingUsers) && (typingUsers.size() > 0)) {
            String myUserID = mSession.getMyUserId();
            ArrayList<String> names = new ArrayList<>();

            for (int i = 0; i < typingUsers.size(); i++) {
                RoomMember member = mRoom.getMember(typingUsers.get(i));

                // Members that cannot be found and the user's own ID are skipped, so `names` can
                // be shorter than `typingUsers`.
                if ((null != member) && !TextUtils.equals(myUserID, member.getUserId())) {
                    String name = member.getName(mSession.getDataHandler());

                    if (null != name) {
                        names.add(name);
                    }
                }
            }

            if (1 == names.size()) {

                // A direct room shows a fixed string without the name.
                if (mRoom.getState().is_direct) {
                    typingMessage = mRoomActivity.getString(R.string.room_direct_typing);
                } else {
                    typingMessage = String.format(mRoomActivity.getString(R.string.room_one_user_is_typing), names.get(0));
                }
            } else if (2 == names.size()) {
                typingMessage = String.format(mRoomActivity.getString(R.string.room_two_users_are_typing), names.get(0), names.get(1));
            } else if (names.size() > 2) {
                // With more than two typists, the first two names are filled into the "many users"
                // string.
                typingMessage = String.format(mRoomActivity.getString(R.string.room_many_users_are_typing), names.get(0), names.get(1));
            }
        }

        if (null != typingMessage) {
            mRoomActivity.setTitle(typingMessage);
        } else {
            // No one else is typing, so the default title is restored.
            mRoomActivity.setTitle();
        }
    }
}
