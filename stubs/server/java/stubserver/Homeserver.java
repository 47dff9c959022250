// Part of the stand-in servers (see StubServer): what the platform APIs need from the stand-in homeserver's rooms and
// media. The homeserver (MatrixApi) registers its implementation with `server.register(Homeserver.class, ...)`; until
// it does, the platform APIs keep the rooms they make in LocalRooms below, which only hands out room ids.
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public interface Homeserver {

    /** Creates a room as `creator` and invites `invitees`; `direct` marks a one-to-one chat. Returns the room id. */
    String createRoom(String creator, String name, String topic, boolean publicRoom, boolean direct, List<String> invitees);

    void invite(String roomId, String inviter, String userId);

    /** @return the room id */
    String join(String roomId, String userId);

    void leave(String roomId, String userId);

    /** The bytes of an uploaded media (an mxc:// URI), or null when there is none. */
    byte[] media(String mxcUri);

    /** Copies an uploaded media for `owner`: the copy's mxc:// URI, or null when there is no such media. */
    String copyMedia(String mxcUri, String owner);

    /**
     * The platform search's messages: per room of the user, the messages whose text holds the key (roomId, the newest
     * one's eventId and message, count, highlights).
     */
    List<Map<String, Object>> searchMessages(String userId, String key);

    /** The homeserver in force for a server: the registered one, else the local room keeper. */
    static Homeserver of(StubServer server) {
        Homeserver homeserver = server.service(Homeserver.class);
        if (homeserver == null) {
            synchronized (server) {
                homeserver = server.service(LocalRooms.class);
                if (homeserver == null) {
                    LocalRooms local = new LocalRooms();
                    server.register(LocalRooms.class, local);
                    homeserver = local;
                }
            }
        }
        return homeserver;
    }

    /** Keeps room ids and members only; used while no homeserver has registered itself. */
    class LocalRooms implements Homeserver {
        final Map<String, Set<String>> members = new ConcurrentHashMap<>();

        @Override
        public String createRoom(String creator, String name, String topic, boolean publicRoom, boolean direct, List<String> invitees) {
            String domain = creator.substring(creator.indexOf(':') + 1);
            String roomId = "!" + UUID.randomUUID().toString().replace("-", "").substring(0, 18) + ":" + domain;
            members.put(roomId, ConcurrentHashMap.newKeySet());
            members.get(roomId).add(creator);
            return roomId;
        }

        @Override
        public void invite(String roomId, String inviter, String userId) {
        }

        @Override
        public String join(String roomId, String userId) {
            members.computeIfAbsent(roomId, k -> ConcurrentHashMap.newKeySet()).add(userId);
            return roomId;
        }

        @Override
        public void leave(String roomId, String userId) {
            Set<String> set = members.get(roomId);
            if (set != null) set.remove(userId);
        }

        @Override
        public String copyMedia(String mxcUri, String owner) {
            return null;
        }

        @Override
        public byte[] media(String mxcUri) {
            return null;
        }

        @Override
        public List<Map<String, Object>> searchMessages(String userId, String key) {
            return new java.util.ArrayList<>();
        }
    }
}
