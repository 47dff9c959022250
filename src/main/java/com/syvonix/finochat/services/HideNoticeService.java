/*
 * Briefly puts this service in the foreground, using the notification built by the running
 * EventStreamService. It then immediately drops the foreground state and removes that notification
 * from a separate thread before stopping itself. If there is no EventStreamService instance, or it
 * builds no notification, nothing happens beyond the default start handling.
 */
package com.syvonix.finochat.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HideNoticeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EventStreamService mEventStreamService = EventStreamService.getInstance();

        if (null != mEventStreamService) {
            Notification notification = mEventStreamService.buildForegroundServiceNotification();

            if (null != notification) {
                // The id 61 here and in cancel below must match, otherwise the notification would
                // stay visible.
                this.startForeground(61, notification);
                new Thread(() -> {
                    // Passing true removes the foreground notification together with the
                    // foreground state.
                    this.stopForeground(true);

                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                    if (null != notificationManager) {
                        notificationManager.cancel(61);
                    }

                    this.stopSelf();
                }).start();
            }
        }

        // Returns the start mode that Service defaults to.
        return super.onStartCommand(intent, flags, startId);
    }
}
