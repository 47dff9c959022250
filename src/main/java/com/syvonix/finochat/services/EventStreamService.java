/*
 * A started service that keeps the current session's event stream running and posts a notification
 * for each message from another user while the app is not in the foreground. onStartCommand reads
 * an action ordinal from the intent. START stores the notification text and icon, may go
 * foreground, and starts streaming when the current session's user is among the given ids. STOP,
 * PAUSE and RESUME act on the sessions gathered in mSessions. A static sInstance, set in onCreate
 * and cleared in onDestroy, lets the static helpers reach the running service.
 */
package com.syvonix.finochat.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.repository.Preferences;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.sdk.RoomEventHandler;
import com.syvonix.finochat.utils.NotificationUtils;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.listeners.MXEventListener;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.util.EventDisplay;
import org.gallarel.androidsdk.util.Injection;

/**
 * Keeps the sessions' event streams (the /sync loops) running in the background, as a foreground
 * service with a notification, and notifies the new messages of others while the app is in the
 * background. Started with the user ids of the sessions to stream and an action.
 */
public class EventStreamService extends Service {
    private static final String LOG_TAG = "EventStreamService";

    /**
     * Extra keys read in onStartCommand; the action travels as a StreamAction ordinal in an int
     * extra.
     */
    private static final String EXTRA_MATRIX_IDS = "EVENT_STREAM_SERVICE_MATRIX_IDS";
    private static final String EXTRA_STREAM_ACTION = "EVENT_STREAM_SERVICE_STREAM_ACTION";
    private static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_SERVICE_TITLE";
    private static final String EXTRA_NOTIFICATION_SUB_TITLE = "NOTIFICATION_SERVICE_SUB_TITLE";
    private static final String EXTRA_NOTIFICATION_FOREGROUND = "EXTRA_NOTIFICATION_FOREGROUND";
    private static final String EXTRA_NOTIFICATION_ICON = "EXTRA_NOTIFICATION_ICON";

    private static final String CHANNEL_ID = "event_stream_service";
    /**
     * A fixed id, so each startForeground replaces the same service notification instead of adding
     * one.
     */
    private static final int NOTIFICATION_ID = 61;

    /**
     * What the intent asks.
     */
    public enum StreamAction {
        /**
         * The intent carries the ordinal, so reordering these constants changes the meaning of
         * intents built with the old order. UNKNOWN, ordinal 0, is also the fallback and does
         * nothing.
         */
        UNKNOWN,
        START,
        STOP,
        PAUSE,
        RESUME
    }

    /**
     * Non-null only between onCreate and onDestroy; every static helper checks it before use.
     */
    private static EventStreamService sInstance;

    /**
     * The sessions whose streams this service started and on which mMessageNotifier is registered.
     * The contains check in startAccounts keeps each session in it once.
     */
    private final List<MXSession> mSessions = new ArrayList<>();

    private String mNotificationTitle;
    private String mNotificationSubTitle;
    private int mNotificationIcon;
    private boolean mIsForeground;

    /**
     * A new message of another user while the app is in the background: a notification of its room
     * (tagged with the room's id, cancelNotificationsForRoomId takes it away) that opens the room;
     * none for a room whose push rules mute it, nor when the host's RoomEventHandler takes it.
     */
    private final MXEventListener mMessageNotifier = new MXEventListener() {
        @Override
        public void onLiveEvent(Event event, RoomState roomState) {
            // The session is looked up when the event arrives, so notifications use whichever
            // session Injection holds at that moment.
            MXSession session = Injection.get(MXSession.class);
            // Skipped when there is no session, the event is not a message, the sender is the own
            // user, the app is in the foreground, notifications are off in Preferences, or the
            // room's push rules disable its notifications.
            if (session == null || !Event.EVENT_TYPE_MESSAGE.equals(event.type) || TextUtils.equals(event.sender, session.getMyUserId())
                    || TaskManager.INSTANCE.isForeground() || !Preferences.INSTANCE.isShowNotification()
                    || session.getDataHandler().getBingRulesManager().isRoomNotificationsDisabled(event.roomId)) {
                return;
            }
            RoomEventHandler handler = ServiceFactory.getInstance().getChatRoomManager().getRoomEventHandler();
            // A handler that returns true takes the event, and no notification is posted.
            if (handler != null && handler.onMessageNotify(event, roomState, null)) {
                return;
            }
            // Tapping opens the "<app_scheme>://chat/room/<roomId>" link, limited to this package.
            // The request code is the room id's hash. FLAG_IMMUTABLE exists from API 23, so older
            // versions pass 0.
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(com.syvonix.finochat.sdkcommon.R.string.app_scheme)
                    + "://chat/room/" + event.roomId)).setPackage(getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(EventStreamService.this, NotificationUtils.INSTANCE.getDefaultChannel())
                    .setContentTitle(RoomUtils.getRoomDisplayName(EventStreamService.this, session, session.getDataHandler().getRoom(event.roomId)))
                    .setContentText(roomState.getMemberName(event.sender) + ": " + new EventDisplay(EventStreamService.this, event, roomState).getTextualDisplay())
                    .setAutoCancel(true)
                    .setContentIntent(android.app.PendingIntent.getActivity(EventStreamService.this, event.roomId.hashCode(), open,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.app.PendingIntent.FLAG_IMMUTABLE : 0));
            // The small icon is set only when a non-zero icon came with START. The notify below
            // tags the notification with the room id and uses the hash of the own user id as its
            // id, so a room's next message replaces its previous notification.
            // cancelNotificationsForRoomId must pass that same user id to match it.
            if (mNotificationIcon != 0) {
                builder.setSmallIcon(mNotificationIcon);
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(event.roomId, session.getMyUserId().hashCode(), builder.build());
        }
    };

    public static EventStreamService getInstance() {
        return sInstance;
    }

    public static boolean isStopped() {
        return sInstance == null;
    }

    /**
     * Removes the service notification.
     */
    public static void removeNotification() {
        // stopForeground(true) removes the notification but leaves the service and its streams
        // running.
        if (sInstance != null) {
            sInstance.stopForeground(true);
            sInstance.mIsForeground = false;
        }
    }

    /**
     * Removes the notifications of a room.
     */
    public static void cancelNotificationsForRoomId(String matrixId, String roomId) {
        if (sInstance != null && roomId != null) {
            NotificationManager manager = (NotificationManager) sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Matches only a notification posted with this tag and this id. A null matrixId
                // uses id 0, whereas the notifier uses the user id's hash.
                manager.cancel(roomId, matrixId == null ? 0 : matrixId.hashCode());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any onStartCommand, so the static helpers see the service as soon as it
        // exists.
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it recreates a START_STICKY service it had
        // killed. With no current session the empty list makes startAccounts return at once.
        if (intent == null) {
            // restarted by the system: stream the current session
            MXSession current = Injection.get(MXSession.class);
            startAccounts(current == null ? new ArrayList<>() : Arrays.asList(current.getMyUserId()));
            return START_STICKY;
        }
        int ordinal = intent.getIntExtra(EXTRA_STREAM_ACTION, StreamAction.UNKNOWN.ordinal());
        // For example ordinal 2 gives STOP, while -1 or 7 gives UNKNOWN instead of an
        // ArrayIndexOutOfBoundsException.
        StreamAction action = (ordinal >= 0 && ordinal < StreamAction.values().length) ? StreamAction.values()[ordinal] : StreamAction.UNKNOWN;
        switch (action) {
            case START:
                mNotificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
                mNotificationSubTitle = intent.getStringExtra(EXTRA_NOTIFICATION_SUB_TITLE);
                mNotificationIcon = intent.getIntExtra(EXTRA_NOTIFICATION_ICON, 0);
                // The title, subtitle and icon are stored first because
                // buildForegroundServiceNotification reads them. On API 26+ the foreground extra
                // is not consulted, and below that it defaults to true.
                if (intent.getBooleanExtra(EXTRA_NOTIFICATION_FOREGROUND, true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // started as a foreground service on API 26+, it must show its notification
                    Notification notification = buildForegroundServiceNotification();
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                        mIsForeground = true;
                    }
                }
                String[] ids = intent.getStringArrayExtra(EXTRA_MATRIX_IDS);
                // A missing id array becomes an empty list, which startAccounts treats as no
                // match.
                startAccounts(ids == null ? new ArrayList<>() : Arrays.asList(ids));
                break;
            case STOP:
                // Streams are stopped and listeners removed before stopSelf. onDestroy then calls
                // stopAccounts again and finds the list empty.
                stopAccounts();
                stopSelf();
                break;
            case PAUSE:
                // PAUSE and RESUME touch only sessions already in mSessions, so before any START
                // they do nothing.
                for (MXSession session : mSessions) {
                    session.pauseEventStream();
                }
                break;
            case RESUME:
                for (MXSession session : mSessions) {
                    session.resumeEventStream();
                }
                break;
            default:
                break;
        }
        // Each action returns START_STICKY, which leads to the null-intent restart handled above.
        return START_STICKY;
    }

    private List<String> currentMatrixIds() {
        List<String> ids = new ArrayList<>();
        for (MXSession session : mSessions) {
            ids.add(session.getMyUserId());
        }
        return ids;
    }

    /**
     * Starts the event stream of the current session when it is one of those users' (a stream
     * already running goes on).
     */
    public void startAccounts(List<String> matrixIds) {
        MXSession session = Injection.get(MXSession.class);
        // Nothing happens unless a live session exists and its user is listed. With ids ["a"] and
        // a current session of user "b", no stream starts.
        if (session == null || !session.isAlive() || !matrixIds.contains(session.getMyUserId())) {
            return;
        }
        // The listener is registered only the first time a session is seen, so a repeated START
        // does not produce duplicate notifications; startEventStream still runs every time.
        if (!mSessions.contains(session)) {
            mSessions.add(session);
            session.getDataHandler().addListener(mMessageNotifier);
        }
        session.startEventStream(null);
    }

    private void stopAccounts() {
        for (MXSession session : mSessions) {
            // The stream is stopped and the notifier unregistered for each session before the list
            // is cleared, so no listener is left on a dropped session.
            session.stopEventStream();
            session.getDataHandler().removeListener(mMessageNotifier);
        }
        mSessions.clear();
    }

    /**
     * @return the notification of the running service
     */
    public Notification buildForegroundServiceNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it does not exist yet. Its name comes from the
            // title at that moment, or LOG_TAG when there is none, and later titles do not rename
            // it. IMPORTANCE_MIN keeps it quiet.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mNotificationTitle == null ? LOG_TAG : mNotificationTitle,
                        NotificationManager.IMPORTANCE_MIN));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(mNotificationTitle)
                .setContentText(mNotificationSubTitle)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        if (mNotificationIcon != 0) {
            builder.setSmallIcon(mNotificationIcon);
        }
        // Tapping opens the app's launch activity; when the package has none, the notification has
        // no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(android.app.PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.app.PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        // Streams are stopped and listeners removed while sInstance still points here, and it is
        // cleared afterwards.
        stopAccounts();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is controlled only through start intents.
        return null;
    }
}
