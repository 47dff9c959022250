/*
 * Wraps a room topic string that may carry a JSON object of extra room settings alongside the
 * plain topic text. The string is parsed once into a JsonObject. Each typed property reads or
 * writes one key of that object through Gson, using the jsonProperty delegate. Setters change only
 * this in-memory object; toString serializes it back, and update sends that string as the room's
 * new topic, so update must follow the edits it is meant to publish.
 */
package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.utils.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import io.reactivex.Completable

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

class RoomTopic(private val topicString: String?) {

    /**
     * Any input that is null, blank, not a JSON object or not parseable becomes an object holding
     * only the raw text under "topic"; for example {"topic":"a","isDirect":true} is kept as is,
     * while 42 becomes {"topic":"42"}.
     */
    private val topicJson: JsonObject = try {
        if (topicString.isNullOrBlank()) {
            JsonObject().apply {
                addProperty(JSON_KEY_TOPIC, topicString)
            }
        } else {
            val element = JsonParser().parse(topicString)
            if (element.isJsonObject) {
                element.asJsonObject
            } else {
                JsonObject().apply {
                    addProperty(JSON_KEY_TOPIC, topicString)
                }
            }
        }
    } catch (e: Exception) {
        Log.e("RoomTopic", "Exception", e)
        JsonObject().apply {
            addProperty(JSON_KEY_TOPIC, topicString)
        }
    }

    /**
     * Reading a key that is absent yields null, since Gson returns null for a missing element.
     */
    var topic by jsonProperty<String>(JSON_KEY_TOPIC)

    var isDirect by jsonProperty<Boolean>(JSON_KEY_IS_DIRECT)

    var isSendEnterRoom by jsonProperty<Boolean>(JSON_KEY_IS_SEND_ENTER_ROOM)

    var isWaterMark by jsonProperty<Boolean>(JSON_KEY_IS_WATER_MARK)

    var swanBotType by jsonProperty<String>(SWAN_BOT_TYPE)

    var hiddenInputBox by jsonProperty<Boolean>(HIDDEN_INPUTBOX)

    var custService by jsonProperty<CustRoomProperty>(JSON_KEY_CUST_SERVICE)

    var navigationMenus by jsonProperty<NavigationsMenu>("navigationMenus")

    /**
     * The reified TypeToken keeps generic type arguments at run time; as a public inline function
     * it can only reach public members, so it reads through the public getElement.
     */
    inline fun <reified T> get(key: String): T? {
        return gson.fromJson<T>(getElement(key), object : TypeToken<T>() {}.type)
    }

    /**
     * Replaces any earlier value under the key; a null value is stored as JSON null rather than
     * removing the key.
     */
    fun <V> set(key: String, value: V) {
        topicJson.add(key, gson.toJsonTree(value))
    }

    fun getElement(key: String): JsonElement? {
        return topicJson.get(key)
    }

    fun isBotCustomService(): Boolean {
        return !swanBotType.isNullOrEmpty()
    }

    /**
     * True only when meta.proxied_chat_with.role_name equals "fino_team"; any absent link in that
     * path gives false.
     */
    fun isFinoTeam(): Boolean {
        return topicJson.get("meta")?.asJsonObject?.get("proxied_chat_with")?.asJsonObject
            ?.get("role_name")?.asString == "fino_team"
    }

    override fun toString(): String {
        return topicJson.toString()
    }

    /**
     * Nothing is sent until subscription, and each subscription sends the current topic again;
     * Matrix errors become a MatrixException carrying the error serialized as JSON.
     */
    fun update(room: Room): Completable {
        return Completable.create { emitter ->
            room.updateTopic(toString(), object : ApiCallback<Void> {
                override fun onMatrixError(matrixError: MatrixError) {
                    emitter.onError(MatrixException(gson.toJsonTree(matrixError), ""))
                }

                override fun onNetworkError(exception: Exception) {
                    emitter.onError(exception)
                }

                override fun onUnexpectedError(exception: Exception) {
                    emitter.onError(exception)
                }

                override fun onSuccess(info: Void?) {
                    emitter.onComplete()
                }
            })
        }
    }

    // Delegate that reads and writes the given key of the topic JSON
    private inline fun <reified T> jsonProperty(key: String): ReadWriteProperty<Any, T?> {
        return object : ReadWriteProperty<Any, T?> {
            override fun getValue(thisRef: Any, property: KProperty<*>): T? {
                return get<T>(key)
            }

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
                set(key, value)
            }
        }
    }

    companion object {
        const val JSON_KEY_GROUP_PROPERTY = "group_property"
        private const val JSON_KEY_TOPIC = "topic"
        private const val JSON_KEY_IS_DIRECT = "isDirect"
        private const val JSON_KEY_IS_SEND_ENTER_ROOM = "isSendEnterRoom"
        const val ASSIST = "assist"
        const val SMART = "smart"
        private const val SWAN_BOT_TYPE = "swanBotType"
        private const val HIDDEN_INPUTBOX = "hiddenInputbox"
        private const val JSON_KEY_CUST_SERVICE = "custService"
        private const val JSON_KEY_IS_WATER_MARK = "isWaterMark"
    }
}
