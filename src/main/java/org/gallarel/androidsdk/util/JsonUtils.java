/*
 * Holds one shared Gson, built with HTML escaping turned off so characters such as <, > and & stay
 * as they are in the JSON text, and uses it for every conversion here. toMessage chooses the model
 * class of a message content by its msgtype through sMessageClasses, after giving the app's
 * Injection.MessageParser the first try. toClass and toMap log and return null when Gson fails.
 * The typed readers are thin wrappers over toClass, so each of them can return null too.
 */
package org.gallarel.androidsdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.gallarel.androidsdk.rest.model.BaseConvoMessage;
import org.gallarel.androidsdk.rest.model.EventContent;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.User;
import org.gallarel.androidsdk.rest.model.message.AppletMessage;
import org.gallarel.androidsdk.rest.model.message.AudioMessage;
import org.gallarel.androidsdk.rest.model.message.BusinessCardMessage;
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage;
import org.gallarel.androidsdk.rest.model.message.FileMessage;
import org.gallarel.androidsdk.rest.model.message.ImageMessage;
import org.gallarel.androidsdk.rest.model.message.ImageTextMessage;
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionMessage;
import org.gallarel.androidsdk.rest.model.message.ListMessage;
import org.gallarel.androidsdk.rest.model.message.LocationMessage;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.rest.model.message.ProductMessage;
import org.gallarel.androidsdk.rest.model.message.TextCardMessage;
import org.gallarel.androidsdk.rest.model.message.UrlMessage;
import org.gallarel.androidsdk.rest.model.message.VideoMessage;
import org.gallarel.androidsdk.rest.model.message.WalletRedPacketMessage;
import org.gallarel.androidsdk.rest.model.message.WalletTransferMessage;
import org.gallarel.androidsdk.rest.model.message.WebViewMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between the JSON of the server and the models.
 */
public class JsonUtils {
    private static final String LOG_TAG = "JsonUtils";

    /**
     * A Gson instance can be shared across threads once built, so one serves all callers; getGson
     * exposes it so other code serializes the same way.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // the model of each msgtype; the other msgtypes (text, notice, emote, ...) are plain Messages
    private static final Map<String, Class<? extends Message>> sMessageClasses = new HashMap<>();

    static {
        // Filled once at class load and only read afterwards. A msgtype missing here is read as a
        // plain Message, so a new message model must be added to this map to be parsed as its own
        // class.
        sMessageClasses.put(Message.MSGTYPE_IMAGE, ImageMessage.class);
        sMessageClasses.put(Message.MSGTYPE_VIDEO, VideoMessage.class);
        sMessageClasses.put(Message.MSGTYPE_AUDIO, AudioMessage.class);
        sMessageClasses.put(Message.MSGTYPE_FILE, FileMessage.class);
        sMessageClasses.put(Message.MSGTYPE_LOCATION, LocationMessage.class);
        sMessageClasses.put(UrlMessage.MSGTYPE_URL, UrlMessage.class);
        sMessageClasses.put(BusinessCardMessage.MSGTYPE_BUSINESS_CARD, BusinessCardMessage.class);
        sMessageClasses.put(AppletMessage.MSGTYPE_APPLET, AppletMessage.class);
        sMessageClasses.put(CombineForwardMessage.MSGTYPE_COMBINE_FORWARD, CombineForwardMessage.class);
        sMessageClasses.put(ProductMessage.MSGTYPE_PRODUCT, ProductMessage.class);
        sMessageClasses.put(InvestmentCollectionMessage.MSGTYPE_INVESTMENT_COLLECTION, InvestmentCollectionMessage.class);
        sMessageClasses.put(TextCardMessage.MSGTYPE_TEXT_CARD, TextCardMessage.class);
        sMessageClasses.put(ImageTextMessage.MSGTYPE_IMAGE_TEXT, ImageTextMessage.class);
        sMessageClasses.put(WebViewMessage.MSGTYPE_WEBVIEW, WebViewMessage.class);
        sMessageClasses.put(WalletTransferMessage.MSGTYPE_WALLET_TRANSFER, WalletTransferMessage.class);
        sMessageClasses.put(WalletRedPacketMessage.MSGTYPE_WALLET_RED_PACKET, WalletRedPacketMessage.class);
        sMessageClasses.put(ListMessage.MSGTYPE_LIST, ListMessage.class);
        sMessageClasses.put(BaseConvoMessage.MSGTYPE_CONVO_REPLY, BaseConvoMessage.class);
    }

    public static Gson getGson() {
        return gson;
    }


    /**
     * @return the object as a JSON object, null for null
     */
    public static JsonObject toJson(Object object) {
        if (null == object) {
            return null;
        }
        JsonElement element = gson.toJsonTree(object);
        // A tree that is a primitive, an array or a null (for example from a String or a List)
        // gives null rather than an object.
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * @return the model of the given class read from the JSON text, or null when it cannot be read
     */
    public static <T> T toClass(String json, Class<T> type) {
        if (null == json) {
            return null;
        }
        try {
            // Gson returns null for empty text. Malformed JSON or a type mismatch throws, and is
            // logged here.
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Log.e(LOG_TAG, "## toClass failed " + type.getSimpleName() + " : " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the model of the given class read from the JSON, or null when it cannot be read
     */
    public static <T> T toClass(JsonElement jsonElement, Class<T> type) {
        if (null == jsonElement) {
            return null;
        }
        try {
            // Same as the String variant, but skips text parsing because the tree is already
            // built.
            return gson.fromJson(jsonElement, type);
        } catch (Exception e) {
            Log.e(LOG_TAG, "## toClass failed " + type.getSimpleName() + " : " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the msgtype of a message content, or null
     */
    public static String getMessageMsgType(JsonElement jsonElement) {
        if (null != jsonElement && jsonElement.isJsonObject()) {
            // A numeric msgtype is returned in its string form; an object or array value gives
            // null.
            JsonElement msgtype = jsonElement.getAsJsonObject().get("msgtype");
            if (null != msgtype && msgtype.isJsonPrimitive()) {
                return msgtype.getAsString();
            }
        }
        return null;
    }

    /**
     * Reads a message content as the model of its msgtype. The app's parser (Injection.MessageParser)
     * is asked first; a content that cannot be read gives an empty text message.
     */
    public static Message toMessage(JsonElement jsonElement) {
        if (null != jsonElement && jsonElement.isJsonObject()) {
            // The app's parser gets the raw object first; if it returns null, the content goes
            // back to the built-in mapping.
            Injection.MessageParser parser = Injection.get(Injection.MessageParser.class);
            if (null != parser) {
                Message message = parser.parse(jsonElement.getAsJsonObject());
                if (null != message) {
                    return message;
                }
            }
            String msgtype = getMessageMsgType(jsonElement);
            // Example: Message.MSGTYPE_IMAGE maps to ImageMessage, while a text msgtype is not in
            // the map and falls back to Message.class; a missing msgtype also gives Message.class.
            Class<? extends Message> type = null != msgtype ? sMessageClasses.get(msgtype) : null;
            if (null == type) {
                type = Message.class;
            }
            // A null result here comes from a Gson failure and drops to the empty-message fallback
            // below.
            Message message = toClass(jsonElement, type);
            if (null != message) {
                return message;
            }
        }
        // Reached for null input, non-object input or a failed read. The body is set to empty text
        // rather than left null.
        Message message = new Message();
        message.body = "";
        return message;
    }

    /**
     * These typed readers convert straight to the named class without checking msgtype, unlike
     * toMessage, and return null on null input or a failed read.
     */
    public static ImageMessage toImageMessage(JsonElement jsonElement) {
        return toClass(jsonElement, ImageMessage.class);
    }

    public static VideoMessage toVideoMessage(JsonElement jsonElement) {
        return toClass(jsonElement, VideoMessage.class);
    }

    public static AudioMessage toAudioMessage(JsonElement jsonElement) {
        return toClass(jsonElement, AudioMessage.class);
    }

    public static FileMessage toFileMessage(JsonElement jsonElement) {
        return toClass(jsonElement, FileMessage.class);
    }

    public static LocationMessage toLocationMessage(JsonElement jsonElement) {
        return toClass(jsonElement, LocationMessage.class);
    }

    public static UrlMessage toUrlMessage(JsonElement jsonElement) {
        return toClass(jsonElement, UrlMessage.class);
    }

    public static AppletMessage toAppletMessage(JsonElement jsonElement) {
        return toClass(jsonElement, AppletMessage.class);
    }

    public static EventContent toEventContent(JsonElement jsonElement) {
        return toClass(jsonElement, EventContent.class);
    }

    public static User toUser(JsonElement jsonElement) {
        return toClass(jsonElement, User.class);
    }

    public static MatrixError toMatrixError(JsonElement jsonElement) {
        return toClass(jsonElement, MatrixError.class);
    }

    /**
     * @return the JSON object text as a map, or null when it cannot be read
     */
    public static Map<String, Object> toMap(String json) {
        try {
            // The anonymous TypeToken subclass keeps the generic Map type at runtime. Gson's
            // default handling reads JSON numbers as Double, so an integer 3 comes back as 3.0.
            // Null or empty text gives null without an exception.
            return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            Log.e(LOG_TAG, "## toMap failed " + e.getMessage(), e);
            return null;
        }
    }
}
