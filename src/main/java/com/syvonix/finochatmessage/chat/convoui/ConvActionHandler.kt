/*
 * Turns taps on conversation card buttons and widgets into actions: opening a web page, sending
 * plain text or a structured reply through MessageSendService, filling the composer with a slash
 * command, or firing an HTTP request. The object holds no state of its own. Each handler switches
 * on the action string in the tapped element's params and does nothing for an unknown or null
 * action. The button and widget handlers are independent; callers pick one by what was tapped.
 */
package com.syvonix.finochatmessage.chat.convoui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.model.convo.assist.AssistItem
import com.syvonix.finochatmessage.model.convo.models.ConvoLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.table.ConvTableLayout
import com.syvonix.finochatmessage.model.convo.widget.CommandParams
import com.syvonix.finochatmessage.model.convo.widget.ConvButton
import com.syvonix.finochatmessage.model.convo.widget.ReplyParams
import com.syvonix.finochatmessage.model.convo.widget.RequestParams
import com.syvonix.finochatmessage.model.convo.widget.TextParams
import com.syvonix.finochatmessage.model.convo.widget.UrlParams
import com.syvonix.finochatmessage.model.convo.widget.Widget
import com.google.gson.JsonObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.gallarel.androidsdk.data.Room

import java.io.IOException

object ConvActionHandler {

    private const val TAG = "ConvActionHandler"

    fun handleAssistAction(context: Context, room: Room, message: ConvoMessage, item: AssistItem, messageSendService: MessageSendService) {
    }

    @SuppressLint("SetTextI18n")
    fun handleButtonAction(context: Context, room: Room, message: ConvoMessage, layout: ConvoLayout, button: ConvButton, messageSendService: MessageSendService, roomEditor: RoomEditor) {
        // The action string decides which params subclass is cast to below, so each branch assumes
        // the matching type.
        when (button.params?.action) {
            "openurl" -> {
                (button.params as UrlParams?)?.value.let {
                    // A null URL value still opens the web page, with an empty address.
                    WebViewActivity.start(context, it ?: "")
                }

            }
            "sendtext" -> {
                (button.params as TextParams?)?.value.let {
                    messageSendService.sendTextMessage(it ?: "")
                }
            }
            "reply" -> {
                // Only a table layout contributes its text to the reply; other layouts pass null.
                val tableLayout = layout as? ConvTableLayout
                val replyParams = button.params as ReplyParams?
                messageSendService.sendConvoReply(message,
                        button.title ?: "",
                        "ui",
                        tableLayout?.params?.text,
                        replyParams?.value,
                        replyParams?.payload,
                        replyParams?.hide ?: true)

                // This resolves to the private overload because the card argument is a JsonObject;
                // a payload that is an array or primitive is passed as null.
                handleAssistAction(context, room, replyParams?.value
                        ?: "", replyParams?.payload?.takeIf { it.isJsonObject }?.asJsonObject, messageSendService)
            }

            "command" -> {
                (button.params as CommandParams).let {
                    // Builds the slash command text: value "weather" with payload ["a","b"] gives
                    // "/weather a b", and a null payload gives "/weather".
                    roomEditor.editText.setText("/${it.value}${it.payload?.joinToString(separator = " ", prefix = " ") ?: ""}")
                    // Moves the caret to the end so the user can keep typing arguments.
                    roomEditor.editText.setSelection(roomEditor.editText.text.length)
                }
            }

            "request" -> {
                (button.params as RequestParams).let { action ->
                    val req = Request.Builder()
                    req.url(action.url ?: "")
                    // The method defaults to GET, and a body is built only when data is present,
                    // serialised with toString as JSON; OkHttp rejects a body on GET, so a data
                    // payload needs another method.
                    req.method(action.method ?: "GET",
                            action.data?.let { RequestBody.create(okhttp3.MediaType.parse("application/json"), it.toString()) })
                    val request = req.build()
                    // The call runs asynchronously on OkHttp's threads, so neither callback runs
                    // on the UI thread and the tap handler returns at once.
                    RetrofitUtil.client().newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "handleButtonAction," + call.request().url(), e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // Reading the body with string() consumes and closes it; the response
                            // is only logged.
                            Log.d(TAG, "handleButtonAction,onResponse:" + response.body()?.string())
                        }
                    })
                }
            }
            else -> {
            }
        }
    }

    fun handleWidgetAction(context: Context, message: ConvoMessage, widget: Widget, messageSendService: MessageSendService) {
        // Headers and footers are sent as non-card replies; every other widget type counts as a
        // card.
        val isCard = widget.type != "header" && widget.type != "footer"
        when (widget.params.action) {
            "sendMessage" -> messageSendService.sendTextMessage(widget.title)
            "sendConvReply" -> messageSendService.sendConvoReply(message, widget.title,
                    widget.type
                            ?: throw NullPointerException(), widget.params.action, isCard)
            "href" -> {
                widget.params?.let {
                    if (!it.href.isNullOrEmpty()) {
                        // The session's authorization token is passed as the jwt parameter only
                        // to a page on the platform's own host.
                        val href = it.href ?: ""
                        // Hosts are compared after parsing both strings, so scheme, path and query
                        // do not affect the match.
                        val ownHost = Uri.parse(href).host == Uri.parse(ServiceFactory.getInstance().options.apiURLTrimmed).host
                        val token = if (ownHost) ServiceFactory.getInstance().sessionManager.currentSession?.credentials?.authorization else null
                        // The token is appended with "&" if the link already has a query string
                        // and with "?" otherwise.
                        WebViewActivity.start(context, if (token == null) href else href + (if (href.contains('?')) "&" else "?") + "jwt=" + token)
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun handleAssistAction(context: Context, room: Room, text: String, card: JsonObject?, messageSendService: MessageSendService) {

    }
}
