package org.gallarel.androidsdk.data.store;

import java.util.Collection;
import java.util.List;

import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomSummary;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.ReceiptData;
import org.gallarel.androidsdk.rest.model.TokensChunkEvents;
import org.gallarel.androidsdk.rest.model.User;

/**
 * What a session keeps of the sync: rooms with their state and events, summaries, receipts,
 * users and the sync token.
 */
public interface IMXStore {
    /**
     * Told when the store has been loaded.
     */
    interface IMXStoreListener {
        void onStoreReady(String accountId);

        void onStoreCorrupted(String accountId, String description);
    }

    void setDataHandler(MXDataHandler dataHandler);

    void addMXStoreListener(IMXStoreListener listener);

    /**
     * Loads the stored data in the background; the listeners are told when it is ready.
     */
    void open();

    void close();

    /**
     * Deletes everything, in memory and on disk.
     */
    void clear();

    boolean isReady();

    boolean isCorrupted();

    /**
     * Writes what has changed.
     */
    void commit();

    String getEventStreamToken();

    void setEventStreamToken(String token);

    Collection<Room> getRooms();

    Room getRoom(String roomId);

    void storeRoom(Room room);

    void deleteRoom(String roomId);

    Collection<RoomSummary> getSummaries();

    RoomSummary getSummary(String roomId);

    void storeSummary(RoomSummary summary);

    /**
     * Stores a summary and writes it at the next commit.
     */
    void flushSummary(RoomSummary summary);

    User getUser(String userId);

    void storeUser(User user);

    Event getEvent(String eventId, String roomId);

    /**
     * Adds an event at the end of its room's timeline, or replaces the stored event with that id.
     */
    void storeLiveRoomEvent(Event event);

    /**
     * Adds events (oldest first) at the beginning of a room's timeline and keeps the token to
     * paginate further back.
     */
    void storeEarlierRoomEvents(String roomId, List<Event> events, String backToken);

    void deleteEvent(Event event);

    /**
     * Forgets the events of a room (its timeline is no longer contiguous).
     */
    void deleteAllRoomMessages(String roomId);

    /**
     * Writes the events of a room at the next commit.
     */
    void flushRoomEvents(String roomId);

    /**
     * @return the events of a room, oldest first
     */
    Collection<Event> getRoomMessages(String roomId);

    /**
     * @return up to limit stored events before the event whose id is fromToken (or the latest
     * ones), oldest first
     */
    TokensChunkEvents getEarlierMessages(String roomId, String fromToken, int limit);

    /**
     * @return the token to paginate back from the oldest stored event
     */
    String getBackToken(String roomId);

    List<Event> getUndeliverableEvents(String roomId);

    List<Event> getUnknownDeviceEvents(String roomId);

    /**
     * @return true when the receipt is newer than the stored one of that user
     */
    boolean storeReceipt(ReceiptData receipt, String roomId);

    ReceiptData getReceipt(String roomId, String userId);

    /**
     * @return the receipts on one event
     */
    List<ReceiptData> getEventReceipts(String roomId, String eventId, boolean excludeSelf, boolean sort);

    /**
     * @return true when the user's read receipt is on that event or a later one
     */
    boolean isEventRead(String roomId, String userId, String eventId);
}
