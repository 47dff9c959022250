package com.syvonix.finochat.sdk;

import android.graphics.drawable.Drawable;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.syvonix.finochat.repository.matrix.RoomSummaries;
import com.syvonix.finochat.repository.message.MessageSendService;

import java.util.List;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.message.Message;

/**
 * Rooms of the current session, the host's own conversation rows and the room event hooks.
 */
public interface IChatRoomManager extends IProvider {

    MXSession getCurrentSession();

    Room getRoom(String roomId);

    RoomSummaries getRoomSummary();

    void createRoom(String name, List<String> members, ApiCallback<String> callback);

    void sendMessage(Room room, Message message);

    MessageSendService getMessageSendService(Room room);

    /**
     * notificationContent is the push's JSON payload; its roomId is opened once the session is ready.
     */
    void onPushNotification(String notificationContent);

    List<CustomSummary> getCustomSummaries();

    /**
     * Replaces the custom rows; showAtTop puts them before the rooms instead of after.
     */
    void setCustomSummaries(List<CustomSummary> summaries, boolean showAtTop);

    void clearCustomSummaries();

    boolean isShowCustomConversationsAtTop();

    CustomSummaryListener getCustomSummaryListener();

    void setCustomSummaryListener(CustomSummaryListener listener);

    RoomEventHandler getRoomEventHandler();

    void setRoomEventHandler(RoomEventHandler eventHandler);

    /**
     * A row the host app adds to the conversation list.
     */
    class CustomSummary {
        public String avatar;
        public String title;
        public String message;
        public long timestamp;
        public int unreadCount;
        // 标签文字，为空时不显示
        public String type;
        public Drawable markIcon;
    }

    interface CustomSummaryListener {
        void onClick(CustomSummary summary);
    }
}
