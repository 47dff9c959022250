package org.gallarel.androidsdk.util;

import android.content.Context;

import com.google.gson.JsonObject;

import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.message.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app hands to the SDK: each interface below (or any other class) is registered with a
 * provider, and the SDK asks for its instance when it needs it.
 */
public class Injection {

    /**
     * Gives the instance of a registered class, made when it is asked for.
     */
    public interface Provider<T> {
        T get();
    }

    /**
     * Where the SDK's log goes.
     */
    public interface Logger {
        void log(int priority, String tag, String message, Throwable t);
    }

    /**
     * Turns the content of a message event of the app's own types into a Message; null for the
     * types it does not know.
     */
    public interface MessageParser {
        Message parse(JsonObject content);
    }

    /**
     * Tells which events the timelines show.
     */
    public interface IEventDisplayStrategy {
        boolean isDisplayableEvent(Event event, RoomState roomState);
    }

    /**
     * The text of an event in the app's words; null or empty to leave it to the SDK.
     */
    public interface EventDisplay {
        CharSequence getTextualDisplay(Context context, Event event, RoomState roomState);
    }

    /**
     * Statistics of the requests and messages.
     */
    public interface Reporter {
        void onApiInvoke(String path);

        void onMessageReceive(boolean isEncrypted, String roomId, String eventId, String sender, String msgType,
                              long originServerTs, long receiveTs, String state);
    }

    /**
     * Told when a new end-to-end session of another device arrives.
     */
    public interface E2eSessionListener {
        void onNewSession(String senderId, String senderKey);
    }

    private static final Map<Class<?>, Provider<?>> sProviders = new HashMap<>();

    public static synchronized <T> void registerProvider(Class<T> type, Provider<? extends T> provider) {
        sProviders.put(type, provider);
    }

    /**
     * @return the instance of the registered class, or null when none is registered
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> type) {
        Provider<?> provider;
        synchronized (Injection.class) {
            provider = sProviders.get(type);
        }
        return null == provider ? null : (T) provider.get();
    }
}
